package com.melsanor.vuebean;

public class ImportedFile {
}
