package com.aldezo.main.alert;

/**
 * Empty common base that Section and Table extend.
 */
public class ModelBase {
    public ModelBase(){}
}
