package com.melsanor.meta.emf;

public class EmfGraphicsContext {
}
