/*
 * Implementers expose one string key through getPinyinKey for ordering.
 */
package com.torlaren.minhang.yuan.entity;

public interface IPinyinSort {

    String getPinyinKey();
}
