package com.melsanor.jvue2d.drc;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TaskResults;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.drc.violations.Violation;
import com.melsanor.jvue2d.drc.violations.ViolationContext;

import java.util.Enumeration;

/**
 * Holds the state of a design rule check and reports its violations.
 */
public class DrcRunner {

	/** Request associated with this check. */
	private DRCRequest _request;

	/** DRC data source. */
	private DrcDataSource _source;

	/** State used during check, created on first use. */
	private Object _state = null;

	/** Violation context. */
	private ViolationContext _violationContext;

	/** The Task Progress Listener. */
	private TaskProgressListener _progressListener;

	/** Count the number of violations reported by this check. */
	private int _violationCount = 0;

	/**
	 * Constructor.
	 * @param request the current request.
	 * @param source DRC data source.
	 * @param listener the task progress listener to send Task Results to when available.
	 */
	public DrcRunner(DRCRequest request, DrcDataSource source, TaskProgressListener listener) {
		_request = request;
		_source = source;
		_progressListener = listener;
	}

	/**
	 * Returns the state used for this check, creating it from the data source on first use.
	 */
	public Object getState() {
		if (_state == null) {
			// Created lazily, so the data source is only asked for state when a check needs it.
			_state = _source.createState();
		}
		return _state;
	}

	/**
	 * Returns the request being run.
	 */
	public DRCRequest getRequest() {
		return _request;
	}

	/**
	 * Returns the DRC data source implementation.
	 */
	public DrcDataSource getSource() {
		return _source;
	}

	/**
	 * Returns true if rule checks are paused.
	 */
	public boolean isPaused() {
		return false;
	}

	/*
	* Returns true if violations are reportable.
	*/
	public boolean isReportable() {
		return true;
	}

	/**
	 * Returns true if fatal.
	 */
	public boolean isFatal() {
		return false;
	}

	/**
	 * Returns true if the rule is optional.
	 */
	public boolean isOptional() {
		return false;
	}

	/**
	 * Returns a context suitable for violation processing.
	 */
	private ViolationContext getViolationContext() {
		if (_violationContext == null) {
			// The context is built once from the request and reused by every violation reported.
			_violationContext = new ViolationContext(getSource(),
					  getRequest().getUnitsString(),
					  getRequest().getUnitsFactor(),
					  getRequest().getInsertionInfo(),
					  true);
		}

		return _violationContext;
	}

	/**
	 * Returns true while fewer violations than the request's maximum were reported
	 * and the current thread is not interrupted.
	 */
	public boolean canReportMore() {
		return ((_violationCount < _request.getMaxViolations()) && !Thread.currentThread().isInterrupted());
	}

	/**
	 * Reports the specified violation.
	 */
	public void reportViolation(Violation violation) {
		// The counter grows even past the maximum, so canReportMore stays false once the limit is
		// hit.
		_violationCount++;

		// With a maximum of 5, the sixth and later violations are counted but not sent.
		if (_violationCount > _request.getMaxViolations()) {
			return;
		}

		// Report all the violations
		DRCViolation drcViolation = new DRCViolation();

		// Ask the violation to calculate the "brief" description
		ViolationContext context = getViolationContext();
		// The shared context is toggled between brief and verbose; both descriptions must be built
		// in this order before it is reused.
		context.setBrief(true);
		drcViolation.setBriefDescription(violation.toDescription(context));

		// Ask the violation to calculate the "verbose" description
		context.setBrief(false);
		drcViolation.setDescription(violation.toDescription(context));

		// Ask the violation for its entities
		for (Enumeration entities = violation.getEntities(context); entities.hasMoreElements();) {
			Vue2DEntity entity = (Vue2DEntity) entities.nextElement();
			drcViolation.addEntity(entity.getType(), entity.getName());
		}

		// Each violation is sent as its own result holding one DRCViolation.
		TaskResults taskResults = new TaskResults(0.0, new Object[] { drcViolation });
		_progressListener.onResultsUpdate(taskResults);
	}
}
