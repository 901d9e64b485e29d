package com.melsanor.smaction.dialogs;

class MiscOptionsPage {
}
