package com.melsanor.smaction;

public class SMActionCollisionDetection {
}
