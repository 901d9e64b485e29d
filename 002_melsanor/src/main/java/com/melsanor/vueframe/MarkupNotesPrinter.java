package com.melsanor.vueframe;

class MarkupNotesPrinter {
}
