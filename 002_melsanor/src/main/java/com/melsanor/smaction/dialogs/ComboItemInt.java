package com.melsanor.smaction.dialogs;

class ComboItemInt {
}
