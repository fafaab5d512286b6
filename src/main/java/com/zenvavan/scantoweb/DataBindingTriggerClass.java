package com.zenvavan.scantoweb;

/**
 * Dummy class to trigger data binding.
 */
public class DataBindingTriggerClass {
}
