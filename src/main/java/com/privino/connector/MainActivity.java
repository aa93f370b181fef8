package com.privino.connector;

/**
 * Has no members of its own.
 */
public class MainActivity extends MainActivity2 {

}
