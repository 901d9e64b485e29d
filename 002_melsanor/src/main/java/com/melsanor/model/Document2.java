package com.melsanor.model;

public class Document2 {
}
