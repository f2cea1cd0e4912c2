package com.al.angel;

/**
 * 基础常量接口，各模块的常量接口继承该接口
 */
public interface BaseConstants {

}
