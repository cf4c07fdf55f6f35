/*
 * An empty public class with no fields or methods.
 */
package com.dallelix.bluetoothprinter.service;

public class PrinterServiceStub {}
