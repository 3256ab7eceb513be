package com.aldezo.main.alert;

/**
 * Empty common base that Block and Table extend.
 */
public class ModelBase {
    public ModelBase(){}
}
