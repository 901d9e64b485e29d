/*
 * Loads a page's raster data in band ranges, using a BandProgress to choose the next range and to
 * decide when loading is complete. init builds a RasterModel, reusing a cached page's model and
 * progress when the page cache is enabled. load reports the loading state and a progress event
 * around each fetch. A fetch runs inside an uninterruptible task when the current thread is a
 * SafelyStopableThread, and directly otherwise.
 */
package com.melsanor.model;

import com.melsanor.core.RasterData;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.SafelyStopableThread;
import com.melsanor.util.Messages;

class RasterLoader extends AbstractPageLoader {
	private BandProgress progress = new BandProgress();

	RasterLoader(PageContext context) {
		super(context, false);
	}

	@Override
	public synchronized PageModel init() throws VueRemoteException, InterruptedException {
		if (getController().isPageCacheEnabled()) {
			// if a page was already loaded use it
			int pageId = getContext().getPageId();
			PageContext context = getController().getPageCache().getPage(pageId);
			if (context != null) {
				RasterModel model = (RasterModel) context.getModel();
				// Sharing the cached loader's progress object means bands already fetched are not
				// requested again and both loaders see the same completion.
				progress = ((RasterLoader) model.getTarget()).progress;
				return new RasterModel(model, this);
			}
		}

		return new RasterModel(getContext(), this);
	}

	@Override
	public synchronized Object load(RenderOptions opt, Object dataList)
			throws VueRemoteException, InterruptedException {
		setLoadState("CLIENT_IDLE", "STATE_LOADING");
		getContext().beforeLoad();

		// Once all bands are in, load returns null without fetching.
		if (progress.isComplete()) {
			return null;
		}

		setLoadState("STATE_LOADING", null);

		Object ret = null;

		try {
			ret = loadInBackground();
		} finally {
			// Runs even when the fetch throws; progress is sent as a percentage, so 4 of 10 bands
			// gives 40, and before any band count is known it gives -50.
			getVueBean().notifyVueEvent(1,
					9, new Integer((int) (progress.getProgress() * 100)));
			setLoadState("CLIENT_IDLE", "STATE_LOADING");
		}

		return ret;
	}

	private Object loadInBackground() throws VueRemoteException, InterruptedException {
		Thread t = Thread.currentThread();
		if (t instanceof SafelyStopableThread) {
			final ResultHolder holder = new ResultHolder();
			((SafelyStopableThread) t).doUninterruptedTask(new Runnable() {
				@Override
				public void run() {
					try {
						holder.value = loadRaster();
					} catch (VueRemoteException e) {
						// A VueRemoteException is stored rather than thrown, so the calling thread
						// can rethrow it after the task; any other exception, InterruptedException
						// included, is logged and turned into a RuntimeException.
						holder.value = e;
					} catch (Exception e) {
						Messages.debugMsg(
								"Exception while loading Raster data", e);
						throw new RuntimeException("Error loading Raster data");
					}
				}
			});

			if (holder.value instanceof VueRemoteException) {
				throw (VueRemoteException) holder.value;
			}

			return holder.value;
		} else {
			return loadRaster();
		}
	}

	private Object loadRaster() throws VueRemoteException, InterruptedException {
		RasterData areaData = progress.newRasterData();
		com.melsanor.io.DataCache storage = getContext().getStorage();
		
		synchronized (storage.getLock()) {
			// make sure that some (512Kb) additional memory is available
			storage.ensureFreeMemory(512 * 1024);
		}

		RasterData data = getDataProvider().fetchRasterData(areaData);

		// The fetched data sets the band count and the next start band.
		progress.update(data);

		return data;
	}

	public boolean isLoaded() {
		return progress.isComplete();
	}

	protected final void setLoadState(String oldState, String newState) {
		getVueBean().setState(oldState, newState);
	}

	private class BandProgress {
		private int startBand = 0;
		/**
		 * Stays -1 until the first update, meaning the total is unknown; the first request
		 * therefore passes -1 as the band count, starting at band 0.
		 */
		private int bandCount = -1;

		public RasterData newRasterData() {
			// create a new RasterData object with the requested band range
			RasterData areaData = new RasterData();
			areaData.setNumBands(bandCount);

			areaData.setStartBandIndex(startBand);

			return areaData;
		}

		/**
		 * Update the progress value.
		 */
		public void update(RasterData areaData) {
			// update the progress info
			bandCount = areaData.getNumBands();
			// For example, a reply that starts at band 0 and loads 3 of 8 bands moves the next
			// start to 3; loading is complete once the start reaches 8.
			startBand = areaData.getStartBandIndex() +
					areaData.getNumLoadedBands();
		}

		public boolean isComplete() {
			return ((bandCount != -1) && (startBand >= bandCount)) ? true : false;
		}

		public double getProgress() {
			return (bandCount == -1) ? -0.5 : (startBand / (double) bandCount);
		}
	}

	private static class ResultHolder {
		private Object value = null;
	}
}
