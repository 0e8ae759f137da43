/*
 * Enumerates experiment kinds, each carrying a fixed display description.
 */
package com.talrevex.tuia.abtest.api.sdk.enums;

/**
 * AB实验枚举
 */
public enum ABType {
    algorithm("算法推荐"),
    artificial("人工投放"),
    def("默认");

    private String desc;

    ABType(String desc) {
        this.desc = desc;
    }

    /**
     * Returns the constructor's label unchanged.
     */
    public String desc() {
        return desc;
    }
}
