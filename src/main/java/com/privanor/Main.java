package com.privanor;

/**
 * Entry point for the Privanor Cypress API application.
 */
public class Main {

    public static void main(String[] args) {
        // Only prints a banner; nothing else is started or configured here.
        System.out.println("Privanor Cypress API - Starting application...");
    }
}
