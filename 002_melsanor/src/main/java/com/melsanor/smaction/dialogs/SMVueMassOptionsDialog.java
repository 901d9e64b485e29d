package com.melsanor.smaction.dialogs;

class SMVueMassOptionsDialog {
}
