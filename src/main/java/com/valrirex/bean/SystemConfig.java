package com.valrirex.bean;

/**
 * 系统配置
 */
public class SystemConfig {

}
