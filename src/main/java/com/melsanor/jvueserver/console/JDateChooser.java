package com.melsanor.jvueserver.console;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A month calendar shown in a popup below a button. Picking a day sets the date, keeping its time
 * of day, closes the popup and tells the change listener.
 */
class JDateChooser extends JPanel implements ActionListener
{
	private final JButton invoker;
	private final JPopupMenu popup = new JPopupMenu();
	private final JLabel monthLabel = new JLabel("", SwingConstants.CENTER);
	private final JPanel daysPanel = new JPanel(new GridLayout(0, 7));
	private final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");

	/** The chosen date. */
	private final Calendar date = Calendar.getInstance();

	/** The first day of the month shown. */
	private final Calendar month = Calendar.getInstance();

	private ChangeListener changeListener = null;

	JDateChooser(JButton invoker)
	{
		super(new BorderLayout());
		this.invoker = invoker;

		JButton previous = new JButton("<");
		previous.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				month.add(Calendar.MONTH, -1);
				updateDays();
			}
		});
		JButton next = new JButton(">");
		next.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				month.add(Calendar.MONTH, 1);
				updateDays();
			}
		});
		JPanel header = new JPanel(new BorderLayout());
		header.add(previous, BorderLayout.LINE_START);
		header.add(monthLabel, BorderLayout.CENTER);
		header.add(next, BorderLayout.LINE_END);

		add(header, BorderLayout.PAGE_START);
		add(daysPanel, BorderLayout.CENTER);
		popup.add(this);
		setDate(new Date());
	}

	public Date getDate()
	{
		return date.getTime();
	}

	public void setDate(Date newDate)
	{
		date.setTime(newDate);
		month.setTime(newDate);
		// Month stays on day 1 so adding or subtracting a month never clamps the day (31 January
		// plus one month would give the end of February), and the blank-cell offset is taken from
		// the first weekday.
		month.set(Calendar.DAY_OF_MONTH, 1);
		updateDays();
	}

	public void setChangeListener(ChangeListener listener)
	{
		changeListener = listener;
	}

	/**
	 * Shows the calendar at the given position relative to the button.
	 */
	public void showPopup(int x, int y)
	{
		popup.pack();
		popup.show(invoker, x, y);
	}

	/**
	 * A day button was pressed: its text is the day of the month shown.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Only day buttons listen here, and their text is always the number 1 to the month's
		// length, so parsing cannot fail.
		int day = Integer.parseInt(((JButton)e.getSource()).getText());
		// Only year, month and day change, so the time of day is kept; the day always fits, being
		// at most the shown month's length.
		date.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), day);
		popup.setVisible(false);
		if (changeListener != null)
		{
			changeListener.stateChanged(new ChangeEvent(this));
		}
	}

	/**
	 * Fills the grid with the week day names and the days of the month shown; the chosen day is
	 * selected.
	 */
	private void updateDays()
	{
		daysPanel.removeAll();
		monthLabel.setText(monthFormat.format(month.getTime()));

		String[] weekDays = new DateFormatSymbols().getShortWeekdays();
		int firstDay = month.getFirstDayOfWeek();
		for (int i = 0; i < 7; i++)
		{
			// The symbol array runs from index 1 (SUNDAY) to 7, with index 0 unused; with firstDay
			// 2 (Monday), i = 6 gives (1 + 6) % 7 + 1 = 1, Sunday.
			daysPanel.add(new JLabel(weekDays[(firstDay - 1 + i) % 7 + 1], SwingConstants.CENTER));
		}

		// Blank cells before day 1; a month starting Wednesday (4) with weeks from Monday (2) gets
		// 2.
		int offset = (month.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
		for (int i = 0; i < offset; i++)
		{
			daysPanel.add(new JLabel());
		}

		boolean chosenMonth = month.get(Calendar.YEAR) == date.get(Calendar.YEAR)
			&& month.get(Calendar.MONTH) == date.get(Calendar.MONTH);
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= days; day++)
		{
			JButton button = new JButton(Integer.toString(day));
			button.setMargin(new Insets(1, 1, 1, 1));
			button.setSelected(chosenMonth && day == date.get(Calendar.DAY_OF_MONTH));
			button.addActionListener(this);
			daysPanel.add(button);
		}

		daysPanel.revalidate();
		daysPanel.repaint();
		// The grid may grow or shrink by a row of weeks, so the popup is resized.
		popup.pack();
	}
}
