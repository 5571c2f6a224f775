/*
 * Declares an empty public class with no fields or methods.
 */
package com.calvirio.lecture.Security;

public class ReadBookHttpsUrlConnection {
}
