package com.gensee.entity;

/** 直播间的分组 */
public class ClassGroup {
}
