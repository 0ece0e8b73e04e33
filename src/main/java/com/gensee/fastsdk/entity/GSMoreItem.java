/*
 * Serializable with a fixed serialVersionUID, so the computed default id is not used.
 */
package com.gensee.fastsdk.entity;

import java.io.Serializable;

/**
 * 自定义更多内容项（GSFastConfig 里的列表元素）
 */
public class GSMoreItem implements Serializable {
    private static final long serialVersionUID = 1L;
}
