/*
 * Carries one data-service result: the function name and the reply text. Only the reply text can
 * be read back.
 */
package com.example.WriteLogLib.Model;

/**
 * 加载到的数据：方法名和服务器返回的JSON文本
 */
public class M_Date {
    private String functionName;
    private String params;

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
