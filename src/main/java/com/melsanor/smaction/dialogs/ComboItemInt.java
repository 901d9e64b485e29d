package com.melsanor.smaction.dialogs;

/**
 * A combo box item: a label shown and the int value it stands for.
 */
class ComboItemInt {
	private final String label;

	private final int value;

	/**
	 * Label and value are fixed once built.
	 */
	ComboItemInt(String label, int value) {
		this.label = label;
		this.value = value;
	}

	int getValue() {
		return value;
	}

	/**
	 * @return the label, which the combo box shows
	 */
	@Override
	public String toString() {
		return label;
	}
}
