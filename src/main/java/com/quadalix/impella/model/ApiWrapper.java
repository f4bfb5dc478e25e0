/*
 * Declares an empty public model class with no fields or methods.
 */
package com.quadalix.impella.model;

public class ApiWrapper {
}
