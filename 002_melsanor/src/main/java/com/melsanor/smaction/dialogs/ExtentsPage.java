package com.melsanor.smaction.dialogs;

class ExtentsPage {
}
