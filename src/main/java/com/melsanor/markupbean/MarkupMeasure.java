package com.melsanor.markupbean;

import com.melsanor.core.Constants;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.MeasureDialog2;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class MarkupMeasure extends MarkupPolyline {

	final protected int flagOne = 1;
	final protected int flagTwo = 2;
	final protected int flagFour = 4;
	final protected int flagEight = 8;
	final protected int flagSixteen = 16;
	final protected int flagThirtyTwo = 32;

	static private int defaultUnit = 7;

	protected MarkupText valueText = null;

	//the text object that holds the actual text for the unit name
	protected MarkupText unitText = null;

	protected int unit = defaultUnit;

	protected boolean displayUnit = true;

	/** True for a distance measure. */
	protected boolean distanceMeasure = false;

	/** True for a measure taken in the plane of the page rather than in the model. */
	protected boolean twoDimensional = true;

	/** Symbol shown next to the measured value */
	protected String symbol = null;

	public MarkupMeasure() {
		valueText = null;
	}

	final public static int getDefaultUnit() {
		return defaultUnit;
	}

	/**
	 * Out-of-range units fall back to 7, the initial default; valid indices are 0 to 11.
	 */
	final public static void setDefaultUnit(int unit) {
		if ((unit < 0) || (unit > 11)) {
			unit = 7;
		}
		defaultUnit = unit;
	}

	public MarkupMeasure(MarkupEntitySpec spec) {
		super();
		setEntitySpec(spec);
	}

	public MarkupMeasure(MarkupMeasure copy) {
		super(copy);
		setUnit(copy.getUnit());
		displayUnit = copy.displayUnit;
		symbol = copy.getSymbol();
		if (copy.valueText != null) {
			valueText = new MarkupText(copy.valueText);
			if (copy.unitText != null) {
				unitText = new MarkupText(copy.unitText);
			}
		} else {
			createValueText();
		}
	}

	/**
	 * Don't override this.  Break out the deep clone into a copy constructor
	 * above that takes the implementation of this class
	 * @return MarkupEntityImpl
	 */
	abstract public MarkupEntityImpl copyEntity();

	public void initEntity() {
		super.initEntity();

		// Measures with a special line are forced to line type 0 here and again at the end of
		// setEntitySpec, since the parent may reset it from the spec.
		if (hasSpecialLine()) {
			spec.setLineType(0);
		}

		// When fill and line colours match, the fill becomes the bitwise complement of the line
		// colour so the fill stays distinguishable. Any fill type other than 0 counts.
		if ((spec.getFillType() != 0)
			&& spec.getColor().equals(spec.getFillColor())) {
			//if fill color and line color are equal, toggle fillColor
			Color color = spec.getColor();
			Color newColor = new Color(~color.getRGB());
			spec.setFillColor(newColor);
		}
	}

	public void setEntitySpec(MarkupEntitySpec spec) {
		super.setEntitySpec(spec);
		if (valueText == null) {
			createValueText();
		} else {
			valueText.setEntitySpec(spec);
			valueText.setAlignment(4);
			if (unitText != null) { //could have no units
				unitText.setEntitySpec(spec);
				unitText.setAlignment(4);
			}
		}
		//set the text point
		valueText.toLocal(getTextPosition());
		positionUnitText();

		if (spec instanceof MeasureSpec) {
			MeasureSpec measureSpec = (MeasureSpec)spec;
			setUnit(measureSpec.unit);
			displayUnit = measureSpec.displayUnit;
			symbol = measureSpec.getSymbol();
			// Stored text in the spec replaces the computed value. Otherwise the text is
			// recomputed from the geometry and unit.
			if (measureSpec.text != null) {
				//overwrite text
				valueText.setText(measureSpec.text);
				// unitText is assumed present here; both createValueText and the copy constructor
				// set it when valueText exists.
				if (measureSpec.symbol != null) {
					unitText.setText(measureSpec.symbol);
				}
				positionUnitText();
			} else {
				//recalc text
				updateText();
			}
		}

		if (hasSpecialLine()) {
			this.spec.setLineType(0);
		}
	}

	protected void updateSpec(MarkupEntitySpec spec, int axis) {
		super.updateSpec(spec, axis);
		if (valueText != null) {
			valueText.updateSpecFields(spec, axis);
		}

		if (unitText != null) {
			unitText.updateSpecFields(spec, axis);
		}
	}

	public MarkupEntitySpec getFullEntitySpec() {
		String txt = null;
		if (valueText != null) {
			txt = valueText.getText();
			if (txt != null) {
				txt = new String(txt);
			}
		}
		// valueText is dereferenced here even though the check above allows it to be null.
		spec.setTextWidth(valueText.spec.getTextWidth());
		spec.setTextHeight(valueText.spec.getTextHeight());

		MeasureSpec mspec =
			new MeasureSpec(getEntitySpec(), polygon, txt, getUnit());
		mspec.displayUnit = displayUnit;
		mspec.area = isArea();
		mspec.symbol = symbol;
		return mspec;
	}

	/**
	 * ValueText creation.
	 */
	protected void createValueText() {
		valueText = new MarkupText(spec, true);
		valueText.setAlignment(4);
		createUnitText();
	}

	/**
	 * UnitText creation.
	 */
	protected void createUnitText() {
		unitText = new MarkupText(spec, true);
		unitText.setAlignment(4);
	}

	public void setFont(CFont font) {
		spec.setFont(font);
		if (valueText != null) {
			valueText.setFont(font);
		}
		if (unitText != null) {
			unitText.setFont(font);
		}
	}

	/**
	 * Row of Constants.UNITS used to look up unit names.
	 */
	protected int getUnitTableIndex() {
		return 1;
	}

	/**
	 * Getter method for the measure unit
	 * @return measure unit
	 */
	protected int getUnit() {
		return unit;
	}

	protected void setUnit(int newUnit) {
		unit = newUnit;
	}

	/**
	 * @return boolean
	 * @param point com.melsanor.core.PAN_CtlPoint
	 */
	public boolean isEntityHit(PAN_CtlPoint point) {
		if (super.isEntityHit(point)) {
			return true;
		}

		if ((valueText != null && valueText.isEntityHit(point))
			|| (unitText != null && unitText.isEntityHit(point))) {
			return true;
		}
		return false;
	}

	/**
	 * When area select is over the text it's reached...
	 * @return boolean
	 * @param range com.melsanor.core.PAN_CtlRange
	 */
	public boolean isEntityReached(PAN_CtlRange range) {
		if (super.isEntityReached(range)) {
			return true;
		}

		if ((valueText != null && valueText.isEntityReached(range))
			|| (unitText != null && unitText.isEntityReached(range))) {
			return true;
		}
		return false;
	}

	public PAN_CtlRange getEntitiesBoundingRect() {
		PAN_CtlRange rect = super.getEntitiesBoundingRect();
		PAN_CtlRange txtRect;
		if (valueText != null) {
			txtRect = valueText.getBoundingRect();
			if (txtRect != null) {
				if (rect == null) {
					rect = txtRect;
				} else {
					rect.add(txtRect);
				}
				// The unit text is repositioned before its bounds are taken because its point
				// depends on the current value text size and view rotation.
				if (hasUnitText()) {
					//force the position of the unit text to be updated
					positionUnitText();
					PAN_CtlRange unitTxtRect = unitText.getBoundingRect();
					if (unitTxtRect != null) {
						rect.add(unitTxtRect);
					}
				}
			}
		}
		return rect;
	}

	protected abstract PAN_CtlPoint getTextPosition();

	protected abstract double getMeasuredValue();

	protected boolean isArea() {
		return false;
	}

	protected boolean getDisplayUnit() {
		return displayUnit;
	}

	protected void setDisplayUnit(boolean newDisplayUnit) {
		displayUnit = newDisplayUnit;
	}

	protected boolean hasUnitText() {
		return unitText != null
			&& unitText.getText() != null
			&& unitText.getText().length() > 0;
	}

	public boolean usesCalibration() {
		return false;
	}

	/**
	 * Removes the last occurrence of the unit suffix and trims, only when displayUnit is on; text
	 * without the suffix is returned unchanged.
	 */
	protected String getTextWithoutUnit() {
		String text = valueText.getText();
		String unit = getUnitSuffix(isArea());
		if (getDisplayUnit()) {
			int i = text.lastIndexOf(unit);
			if (i >= 0) {
				text = text.substring(0, i).trim();
			}
		}
		return text;
	}

	protected String getSymbol() {
		return symbol;
	}

	/**
	 * A unit text created here is put in symbol mode; an existing one keeps its mode. Its font
	 * follows the value text so both render alike.
	 */
	protected void setSymbol(String s) {
		if (unitText == null) {
			createUnitText();
			unitText.setUniformScale(true);
		}
		symbol = s;
		unitText.setText(symbol);
		unitText.setFont(valueText.getFont());
		positionUnitText();
	}

	public void setEntityBoundingRect(PAN_CtlRange boundingRect) {
		PAN_CtlPoint fact = new PAN_CtlPoint();
		PAN_CtlPoint delta = new PAN_CtlPoint();
		//figure out the scale factors first, then apply them
		if (computeScale(getEntityBoundingRect(), boundingRect, fact, delta)) {
			Messages.debugMsg(100, "fact = " + fact + ", delta = " + delta);

			PAN_CtlRange myBoundingRect = super.getEntityBoundingRect();
			if (myBoundingRect != null) {
				PAN_CtlRange newBoundingRect = new PAN_CtlRange(myBoundingRect);
				newBoundingRect.scaleAndTranslate(fact, delta);
				scalePoints(newBoundingRect, myBoundingRect);
			}

			//update the text point
			if (valueText != null) {
				updateText();
			}
		}
	}

	public void updateText() {
		refreshText(true);
	}

	protected void refreshText(boolean refreshStr) {
		if (valueText == null) {
			createValueText();
		}

		if (valueText != null) {
			valueText.toLocal(getTextPosition());
			if (refreshStr) {
				valueText.setText(formatValue(getDisplayUnit()));
			}
			positionUnitText();
		}
	}

	/**
	 * call this method everytime you want to change the unit name text to
	 * reflect changes in the value text
	 */
	protected void positionUnitText() {
		if (unitText != null) {
			PAN_CtlPoint p = valueText.getInsertionPoint2();
			int rotate = getMarkupBean3().getRotate();
			int flip = getMarkupBean3().getFlip();
			double dx = 0;
			double dy = 0;
			switch (rotate) {
				case 0 :
					dx = -valueText.computeBounds().getWidth() / 2.0 - unitText.computeBounds().getWidth() / 2.0;
					dy = -(valueText.computeBounds().getHeight() - unitText.computeBounds().getHeight()) / 2.0;

					if ((flip == 1) || (flip == 3)) {
						dx = -dx;
					}

					break;
				case 90 :
					dy = (valueText.computeBounds().getHeight() + unitText.computeBounds().getHeight()) / 2.0;

					if ((flip == 1) || (flip == 3)) {
						dy = -dy;
					}

					break;
				case 180 :
					dx = valueText.computeBounds().getWidth() / 2.0 + unitText.computeBounds().getWidth() / 2.0;
					dy = -(valueText.computeBounds().getHeight() - unitText.computeBounds().getHeight()) / 2.0;

					if ((flip == 1) || (flip == 3)) {
						dx = -dx;
					}

					break;
				case 270 :
					dy = -valueText.computeBounds().getHeight() / 2.0 - unitText.computeBounds().getHeight() / 2.0;

					if ((flip == 1) || (flip == 3)) {
						dy = -dy;
					}

					break;
			}

			//start at the value text point, add the delta
			//and set it for the unit text
			PAN_CtlPoint tmp = new PAN_CtlPoint(p.x + dx, p.y + dy);
			unitText.toLocal(tmp);
		}
	}

	/**
	 * Measured value formatted without the unit name.
	 */
	protected String getValueString() {
		return formatValue(false);
	}

	protected String formatValue(boolean append) {
		return convertMeasureToString(getMeasuredValue(), getUnit(), isArea(), append);
	}

	/**
	 * @returns the conversion factor for the given unit
	 */
	public double getConversionFactor(int unit) {
		return Util.getConversionFactor(unit, getMarkupBean3().getBaseFileInfo().dpi.x);
	}

	/**
	 * Result is val times the target unit factor times the markup calibration divided by the base
	 * file unit factor. For area the combined factor is squared, e.g. a factor of 0.5 scales an
	 * area by 0.25.
	 */
	public double convertWorldToMeasure(double val, int newUnit, boolean area) {
		double calibration = 1.0;
		try {
			calibration = getEntitySpec().getMarkup().getCalibration();
		} catch (Exception e) {
			Messages.error("Unable to get scale for world conversion");
			setUnit(65535);
			return val;
		}

		try {
			int baseUnit = ((MarkupImpl)getMarkup()).getUnits();
			if (baseUnit != 65535) {
				double conversionFactor = getConversionFactor(baseUnit);
				calibration = calibration / conversionFactor;
			}
		} catch (Exception e) {
			Messages.error("Unable to get base file units");
		}

		double conversionFactor = getConversionFactor(newUnit) * calibration;
		if (area) {
			conversionFactor = conversionFactor * conversionFactor;
		}

		return (val * conversionFactor);
	}

	/**
	 * Returns the markup scale, with zero or missing components replaced by 1.
	 */
	protected PAN_CtlPoint getSafeScale() {
		PAN_CtlPoint scale = ((MarkupImpl)getMarkup()).getScale();
		if (scale == null) {
			scale = new PAN_CtlPoint(1.0d, 1.0d);
		} else {
			if (scale.x == 0d) {
				scale.x = 1.0d;
			}
			if (scale.y == 0d) {
				scale.y = 1.0d;
			}
		}
		return scale;
	}

	/**
	 * @param val double
	 * @param newUnit int
	 * @return java.lang.String
	 */
	public String convertMeasureToString(double val, int newUnit, boolean area,
		boolean append) {
		String str =
			convertToString(convertWorldToMeasure(val, newUnit, area));

		if (append) {
			String unitName = getUnitSuffix(area);
			if (unitName != null) {
				str = str + " " + unitName;
			}
		}
		return str;
	}

	protected int getDigitsNumber() {
		return getMarkupBean3().getProfile().getInteger(
			"Options",
			"DigitsNumber",
			6);
	}

	protected int getIntegralDigitsNumber() {
		return getMarkupBean3().getProfile().getInteger(
			"Options",
			"IntegralDigitsNumber",
			5);
	}

	public String convertToString(double val) {
		return Util.formatDouble(
			val,
			getIntegralDigitsNumber(),
			getDigitsNumber(),
			true);
	}

	/**
	 * Area units get a superscript two appended, e.g. "m" becomes "m²".
	 */
	protected String getUnitSuffix(boolean area) {
		String unitName = getUnitName();
		//the 2 superscript character
		if (area) {
			unitName = unitName + '\u00B2';
		}
		return unitName;
	}

	/**
	 * must override for measurements so the text gets updated.
	 * Reset text position after polygon has changed; the text itself is only
	 * recomputed when the measured value is different.
	 */
	public void setEntityControlPoints(PAN_CtlPolygon newPolygon) {
		double value = getMeasuredValue();
		super.setEntityControlPoints(newPolygon);
		//refreshStr if value has changed.
		refreshText(getMeasuredValue() != value);
	}

	/**
	 * Do all finish creation source in here.
	 */
	protected void completeCreation() {
		MarkupModeProvider modeProvider = getMarkupBean3().getDimensionSettings();
		if (modeProvider != null) {
			setUnit(modeProvider.getIndex());
		}

		//be certain all autocapture cursors are removed
		spec.getMarkupBean().removeCapturedListeners();

		//make sure we've placed the text before asking for the dialog
		if (valueText != null && polygon.npoints > 1) {
			updateText();
			try {
				boolean staticPolyline = (getMarkupBean3().getMousePointFilter() != null)
					&& getMarkupBean3().getMousePointFilter().isStatic();

				if (staticPolyline || showDialog(true)) {
					super.completeCreation();
				} else {
					abortCreation();
				}
			} catch (Exception ex) {
				abortCreation();
			}
		}

		if (isArea()) {
			setSymbol(
				getMarkupBean3().getProfile().getString(
					"Markup Options",
					"AreaSelectedSymbol",
					null));
		}
	}

	protected final void noOp() {
	}

	/**
	 * Builds the measure dialog initialized from this measure.
	 * @return the dialog
	 */
	protected MeasureDialog2 findFireableChild() {
		MeasureDialog2 dialog =
			new MeasureDialog2(findFrame(), isArea());
		dialog.setPrecision(getDigitsNumber());
		dialog.setFieldWidth(getIntegralDigitsNumber());
		dialog.setConversionFactor(
			getMarkupBean3().getBaseFileInfo().dpi.x);
		dialog.selectUnit(getUnit());
		dialog.setValue(getValueString());
		dialog.setMarkupFont(getFont());
		dialog.center(getMarkupBean3().getGraphicsSource());
		dialog.setChecked(getDisplayUnit());

		String[] symbols = getSymbolList();
		String symbolKey = isArea() ? "AreaSelectedSymbol" : "DistanceSelectedSymbol";

		if (symbols != null) {
			dialog.setSymbolOptions(symbols);
		}
		dialog.setSymbol(getSymbol() != null ? getSymbol() : getMarkupBean3().getProfile().getString("Markup Options", symbolKey, null));

		return dialog;
	}

	/**
	 * The dialog opens locked when edit is false, and its result is applied only when it was
	 * confirmed and edit was true.
	 */
	protected boolean showDialog(boolean edit) {
		if (isEditable()) {
			if (!edit) {
				edit = false;
			}
		}

		MeasureDialog2 dialog = findFireableChild();

		dialog.setLocked(!edit);
		dialog.show();
		if (dialog.getResult() && edit) {
			applyDialogResult(dialog);
			return true;
		}
		return false;
	}

	/**
	 * The chosen unit also becomes the class-wide default for new measures, and the chosen symbol
	 * is stored in options as the next default for this measure kind.
	 */
	protected void applyDialogResult(MeasureDialog2 dialog) {
		setFont(dialog.getMarkupFont());
		setUnit(dialog.getCurrentUnit());
		setDefaultUnit(dialog.getCurrentUnit());
		setDisplayUnit(dialog.isChecked());

		String result = dialog.getValue();
		if (getDisplayUnit()) {
			result += " " + getUnitSuffix(isArea());
		}
		valueText.setText(result);
		setSymbol(dialog.getSymbol());

		String symbolKey = isArea() ? "AreaSelectedSymbol" : "DistanceSelectedSymbol";
		getMarkupBean3().getProfile().addString("Markup Options", symbolKey, dialog.getSymbol());
		valueText.updateBounds();
	}

	/**
	 * @return java.lang.String
	 */
	public String getUnitName() {
		String unitName = null;
		try {
			if (unit != 65535) {
				String gtaUnitName = Constants.UNITS[getUnitTableIndex()][unit];
				String bundleName = "com.melsanor.markupbean.resources.MrkDialog";
				unitName = Resources.loadString("UNIT_" + gtaUnitName, bundleName);
				if (unitName == null) {
					unitName = Resources.loadString("MEASURE_" + gtaUnitName, bundleName);
				}
			}
		} catch (Exception re) {
			//leave it null
		}

		if (unitName == null) {
			unitName = "";
		}

		//make all of the measure labels lowercase
		unitName = unitName.toLowerCase();

		return unitName;
	}

	/**
	* Defines whether the entity can be edited or not.
	* @return boolean
	*/
	protected boolean isEntityEditable() {
		return true;
	}

	/**
	 * @return boolean
	 */
	public boolean isFireable() {
		return !isEditable();
	}

	/**
	 * Shows the measure dialog without applying its result.
	 * @return boolean
	 */
	protected boolean fireDesigner() {
		if (valueText == null) {
			createValueText();
		}
		return showDialog(false);
	}

	/**
	 * Shows the measure dialog and applies its result.
	 * @return boolean
	 */
	protected boolean editDesigner() {
		if (valueText == null) {
			createValueText();
		}
		return showDialog(true);
	}

	/**
	 * @return boolean
	 */
	public boolean isEntityXorable() {
		if (valueText != null) {
			return valueText.isXorable();
		} else {
			return true;
		}
	}

	public void drawShape(CGraphics2D g) {
		//draw the text
		PAN_Rectangle rect = null;
		if (valueText != null) {
			valueText.drawShape(g);
			if (hasUnitText()) {
				unitText.drawShape(g);
			}

			// The unit text bounds are added into the value text range in place; the resulting
			// rectangle is passed to the line drawing.
			PAN_CtlRange textRect = valueText.getEntityBoundingRect();

			if (hasUnitText()) {
				textRect.add(unitText.getEntityBoundingRect());
			}

			if (textRect != null) {
				rect = new PAN_Rectangle(textRect);
			}
		}

		drawMeasureLine(g, polygon, rect);
	}

	/**
	 * Fills the text box of a filled measure with its fill color before the text is drawn, so the
	 * text stays readable over the drawing; an unfilled measure leaves the box as it is.
	 */
	protected void drawTextBackground(CGraphics2D g, PAN_Rectangle rect) {
		if (rect == null || !isFilled()) {
			return;
		}
		Color color = g.getColor();
		g.setColor(getFillColor());
		g.fillRect(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight());
		g.setColor(color);
	}

	protected void drawMeasureLine(CGraphics2D g, PAN_CtlPolygon polygon, PAN_Rectangle rect) {
		g.drawPolyline(
			polygon,
			rect,
			true,
			true,
			getArrowSize(g, getEntitySpec(), getDefaultLineWidth()));
	}

	public final int getEntityType() {
		return 25;
	}

	public abstract String getUDEName();

	public void read(ConvertedInputStream in) throws IOException {
		int flags = readHeader(in);
		readMeasure(in);
		readMeasureUnit(in, flags);
		readMeasureSymbol(in, flags);
		// The suffix is rebuilt from the unit just read, so it reflects the current resource
		// strings rather than whatever text was stored.
		if (getDisplayUnit()) {
			String text = valueText.getText();
			//add the unit suffix
			String unit = getUnitSuffix(isArea());
			text += " " + unit;
			valueText.setText(text);

		}
	}

	public void readMeasureSymbol(ConvertedInputStream in, int flags) throws IOException {
		if ((flags & flagThirtyTwo) != 0) {
			setSymbol(readString(in));
		}
	}

	public void write(ConvertedOutputStream out) throws IOException {
		//write header, text and text point
		writeMeasureHeader(out);
		writeMeasure(out);
		//write the unit
		out.writeShort(unit);
		//write the unit symbol
		writeMeasureSymbol(out);
	}

	public void writeMeasureSymbol(ConvertedOutputStream out) throws IOException {
		if (hasUnitText()) {
			writeString(out, getSymbol());
		}
	}

	protected void writeEntity(ConvertedOutputStream out) throws IOException {
		super.write(out);
	}

	protected void readEntity(ConvertedInputStream in) throws IOException {
		super.read(in);
	}

	/**
	 * Header layout read back: int flags, font, value text without the unit name, then the text
	 * point. Bit 2 of the flags restores displayUnit; bits 1 and 32 are consumed later by
	 * readMeasureUnit and readMeasureSymbol, so this must run first.
	 */
	protected int readHeader(ConvertedInputStream in) throws IOException {
		int flags = in.readInt();
		setDisplayUnit((flags & flagTwo) != 0);
		if (valueText == null) {
			createValueText();
		}
		readFont(in);
		String text = readString(in);
		valueText.setText(text);
		PAN_CtlPoint textPos = in.readPoint();
		valueText.toLocal(textPos);
		positionUnitText();

		return flags;
	}

	/**
	 * 65535 marks "no unit": getUnitName then yields an empty name and convertWorldToMeasure skips
	 * base-unit conversion for that value.
	 */
	public void readMeasureUnit(ConvertedInputStream in, int flags) throws IOException {
		if ((flags & flagOne) != 0) {
			setUnit(in.readShort());
		} else {
			//no stored unit: don't display it
			setUnit(65535);
		}
	}

	/**
	 * Bit 1 is always set because write() always stores the unit after writeMeasure. Bit 32 is
	 * set when unit text exists, matching when writeMeasureSymbol writes a string.
	 */
	public void writeMeasureHeader(ConvertedOutputStream out) throws IOException {
		//write flags, font, text and text point
		int flags = flagOne;
		if (getDisplayUnit()) {
			flags = flags | flagTwo;
		}
		if (hasUnitText()) {
			flags = flags | flagThirtyTwo;
		}

		out.writeInt(flags);
		writeFont(out);

		// The unit name is stripped before saving because read() appends it again when displayUnit
		// is set; saving the full text would double the suffix on each save and load.
		String textStr = getTextWithoutUnit();

		writeString(out, textStr);
		out.writePoint(valueText.getInsertionPoint2());
	}

	abstract public void readMeasure(ConvertedInputStream in)
		throws IOException;

	abstract public void writeMeasure(ConvertedOutputStream out)
		throws IOException;

	private String[] getSymbolList() {
		if (isArea()) {
			return loadSymbolList("AreaSymbolList");
		}
		else {
			return loadSymbolList("DistanceSymbolList");
		}
	}
	
	protected String[] loadSymbolList(String symbolKey) {
		String symbPriorities = getMarkupBean3().getProfile().getString("Markup Options", symbolKey, null);
		if(symbPriorities == null) {
			symbPriorities = getMarkupBean3().getProfile().getString("Markup Options", "SymbolList", null);
		}
		
		if(symbPriorities == null) {
			return null;
		}
		StringTokenizer st = new StringTokenizer(symbPriorities, ",");
		int max = st.countTokens();
		Vector symbols = new Vector();
		for(int i=0; i<max; i++) {
			//skip empty entries
			String symbol = (String)st.nextElement();
			if((symbol == null) || (symbol.length() == 0)) {
				continue;
			}
			//entries of the form \\uXXXX are hexadecimal character codes
			if(symbol.indexOf("\\u") == 0) {
				try {
					char s = (char)Integer.parseInt(
					        symbol.substring(2, symbol.length()), 16);
					symbol = s+"";
				}
				catch(NumberFormatException nfe) {
					Messages.error("Error reading symbol " + symbol, nfe);
					continue;
				}
			}
			symbols.addElement(symbol);
		}
		
		String[] result = new String[symbols.size()];
		symbols.copyInto(result);
		
		return result;
	}
	
}
