/*
 * Runs the background work that publishes a notice with its images. A batch record is saved, the
 * images are compressed and registered with the server, each image is uploaded, and a final end
 * call completes the batch. Tasks wait in a priority queue, and a monitor thread moves them one
 * per second onto a three-thread pool; task and future maps keyed by task id let callers pause or
 * cancel them. Each task queues its successors through addTask, so post or recoverUpLoad leads to
 * AlterAlbumTask or RecoverAlterAlbumTask, then one UpLoadTask per image, then PostEnd. init must
 * run before the first getInstance, because the constructor hands the stored application to every
 * DAO.
 */
package com.elneto.bureau.db;

import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.AudioInfo;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.bean.Notice;
import com.elneto.bureau.bean.UploadBatch;
import com.elneto.bureau.fragment.UpFinishFragment;
import com.elneto.bureau.fragment.UpLoadingFragment;
import com.elneto.bureau.interfacepackage.OnNetStateListener;
import com.elneto.bureau.interfacepackage.OnUploadListener;
import com.elneto.bureau.utils.FileUtils;
import com.elneto.bureau.utils.ImageUtil;
import com.elneto.bureau.utils.ImageUtils;
import com.elneto.bureau.utils.PinYinUtil;
import com.elneto.bureau.wxapi.MD5;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress, failures and completion reach the UI through weakly held listeners and through toasts.
 * The DAOs persist batch, image and audio state, so an unfinished batch can be resumed later from
 * storage.
 */
public class SyncManager {

	/**
	 * Single shared instance, created lazily by getInstance. context and application are static
	 * and are filled in by init, not by the constructor.
	 */
	private static SyncManager instance;
	private static Context context;
	private static GroupApplication application;

	/**
	 * Holds the futures of tasks the monitor has already submitted, keyed by task id. The monitor
	 * fills it inside a block synchronized on the manager, and only stopTask and stopAllTask,
	 * which are synchronized methods, empty it.
	 */
	private Map<String, Future<?>> futureMap = new HashMap<String, Future<?>>();
	/**
	 * Holds every task that addTask accepted, keyed by mId. Entries leave only through stopTask or
	 * stopAllTask. An id therefore stays taken after its task has finished, and a later addTask
	 * with the same id is ignored until one of those methods frees it.
	 */
	private Map<String, Task<?>> taskMap = new HashMap<String, Task<?>>();

	public static void init(Context c, GroupApplication a) {
		context = c;
		application = a;
	}

	public static SyncManager getInstance() {
		if (instance == null)
			instance = new SyncManager();

		return instance;
	}

	/**
	 * Tasks waiting for the monitor thread, ordered by Task.compareTo. The monitor removes them
	 * one at a time with poll, which returns null when the queue is empty.
	 */
	PriorityBlockingQueue<Task<?>> taskQueue = new PriorityBlockingQueue<Task<?>>();

	/**
	 * Fixed pool of three core threads with an unbounded work queue. At most three tasks run at
	 * once, and anything else waits in the executor queue that logPendingRunnables prints.
	 */
	ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 0,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the manager. Every
	 * toast in this class is posted through it, so the toasts run on that thread, and the first
	 * getInstance call has to come from a thread that has a Looper.
	 */
	Handler handler = new Handler();

	/**
	 * The listeners are held weakly so the manager does not keep fragments alive. Every callback
	 * site checks both the reference and get() for null, so a listener that has been collected
	 * simply receives no callback.
	 */
	public WeakReference<OnNetStateListener> netStateListener;

	public WeakReference<OnUploadListener> listener;
	public WeakReference<OnUploadListener> finishListener;
	/**
	 * Set by setOnUpFinishedListener. PostEnd calls it only after the end call returns its success
	 * code.
	 */
	public WeakReference<OnUpFinished> upFinished;

	/**
	 * Base of every queued unit of work: a Callable that the executor runs and a Comparable that
	 * the priority queue can order. mId keys the task in taskMap and futureMap, and exit is a
	 * pause flag that the long loops of the subclasses poll.
	 */
	public abstract class Task<T> implements Comparable<Task<?>>,
			Callable<T> {
		public static final int High = 3;
		public static final int Highest = 4;
		public static final int Low = 1;
		public static final int Normal = 2;
		public int allCount;
		public int doneCount;
		/**
		 * Marked volatile because setPause writes it on the caller's thread while call() reads it
		 * on a pool thread.
		 */
		public volatile boolean exit = false;
		/**
		 * Only UpLoadTask assigns this field. Its setPause aborts the request, so a client.execute
		 * that is blocked returns with an IOException.
		 */
		public HttpPost httpPost;
		public String mId;

		public void setPause() {
			exit = true;
		}

		@Override
		public int compareTo(Task<?> another) {
			if (another == null)
				return 1;

			return priority - another.priority;
		}

		public void setPriority(int p) {
			priority = p;
		}

		public void setTaskId(String id) {
			this.mId = id;
		}

		/**
		 * Field initializers run at construction. description therefore holds the object's default
		 * toString, and className holds the concrete subclass name.
		 */
		String description = toString();
		String className = getClass().getName();
		protected int priority = 2;
		Date createdAt = new Date();

		@Override
		public T call() throws Exception {
			finishStage();
			prepareStage();

			return null;
		}

		protected abstract int prepareStage();

		protected abstract int finishStage();
	}

	/**
	 * Body of the monitor thread. Each pass takes at most one task from taskQueue, submits it,
	 * logs the executor backlog and sleeps one second. With ten tasks queued, handing all of them
	 * to the pool takes about ten passes, roughly ten seconds, even when the pool threads are
	 * idle.
	 */
	class MonitorRunnable implements Runnable {

		/**
		 * Set by stopMonitor from another thread. The loop checks it once per pass, so the current
		 * one-second sleep can still complete before the thread ends.
		 */
		boolean stopRequested;

		@Override
		public void run() {
			while (!stopRequested) {
				Task<?> task = taskQueue.poll();
				// isAllowed and isReady both return true, so every non-null task that is polled
				// gets submitted.
				if (task != null && isAllowed(task) && isReady()) {
					try {
						// The future is stored under the task id so stopTask can cancel the
						// running call later. The maps are only used under this lock.
						synchronized (SyncManager.this) {
							Future<?> future = executor.submit(task);
							Log.e("添加任务时的taskiID", task.mId);
							futureMap.put(task.mId, future);
							Log.e("futureMap中有几个task", "" + futureMap.size());
						}
					} catch (Exception e) {
						// A failed submit is only printed. The task has already been polled out of
						// the queue and is not put back, while its id stays in taskMap.
						e.printStackTrace();
					}
				}

				logPendingRunnables();

				// Interruptions during the sleep are swallowed, so interrupting the monitor thread
				// does not end it; only stopRequested does.
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
		}

		private boolean isReady() {
			return true;
		}

		private void logPendingRunnables() {
			for (Runnable r : executor.getQueue()) {
				Log.d("exes runnables", r.toString());
			}
		}

		private boolean isAllowed(Task<?> task) {

			return true;
		}

	}

	Thread monitorThread;
	MonitorRunnable monitorRunnable;
	private UploadImageDao imageDao;
	private UploadBatchDao batchDao;
	private UploadAudioDao audioDao;
	private UploadVideoDao videoDao;
	private DeleteDao deleteDao;

	/**
	 * The five DAOs are built once per manager and shared by every task that runs on the pool.
	 */
	public SyncManager() {
		imageDao = new UploadImageDao(application);
		batchDao = new UploadBatchDao(application);
		audioDao = new UploadAudioDao(application);
		videoDao = new UploadVideoDao(application);
		deleteDao = new DeleteDao(application);
	}

	public void setOnUpFinishedListener(OnUpFinished finished) {
		upFinished = new WeakReference<OnUpFinished>(finished);
	}

	/**
	 * Synchronized with stopTask and stopAllTask, so the taskMap check and the offer happen as one
	 * step. PostEnd uses the batch id as its task id. When two image uploads of the same batch
	 * both find it done, the second PostEnd is dropped while the first is still in taskMap.
	 */
	public synchronized void addTask(Task<?> task) {
		// 同一个任务id只加入一次
		if (taskMap.get(task.mId) == null && taskQueue.offer(task)) {
			taskMap.put(task.mId, task);
		}
		Log.e("线程池中的任务id", task.mId);
	}

	/**
	 * Stopping works on three levels. setPause raises exit and, for an image upload, aborts the
	 * HTTP request; remove takes a task that has not started out of the queue; cancel(true)
	 * interrupts a running call so that its isInterrupted checks end its loops. A null id is
	 * ignored, and an unknown id leaves all three collections unchanged.
	 */
	public synchronized void stopTask(String taskId) {
		if (taskId != null) {
			Log.e("需要停止的任务id", taskId);
			if (taskMap.get(taskId) != null) {
				taskMap.get(taskId).setPause();
			}
			taskQueue.remove(taskMap.get(taskId));
			taskMap.remove(taskId);
			if (futureMap.get(taskId) != null) {
				Future<?> future = futureMap.get(taskId);
				futureMap.remove(taskId);
				if (future != null) {
					// Under the Future contract, cancel(true) on a task that has already completed
					// returns false and isCancelled stays false, and the log then reports the
					// cancel as failed.
					future.cancel(true);
					if (!future.isCancelled()) {
						Log.e(taskId + "任务", "取消失败");
					} else {
						Log.e(taskId + "任务", "取消成功");
					}
				}
			}
		}
	}

	/**
	 * Walks only the ids that have a future, meaning tasks the monitor has already submitted. Each
	 * one is paused, cancelled and dropped from both maps. Tasks still waiting in taskQueue have
	 * no entry in futureMap and are not visited.
	 */
	public synchronized void stopAllTask() {
		Iterator<String> iterator = futureMap.keySet().iterator();
		while (iterator.hasNext()) {
			String taskId = iterator.next();
			Future<?> future = futureMap.get(taskId);
			if (taskMap.get(taskId) != null) {
				taskMap.get(taskId).setPause();
			}
			taskQueue.remove(taskId);
			if (future != null) {
				future.cancel(true);
				if (!future.isCancelled()) {
					Log.e(taskId + "任务", "取消失败");
				} else {
					Log.e(taskId + "任务", "取消成功");
				}
			}
			// Removing through the iterator keeps the key-set iteration valid while entries are
			// dropped inside the loop.
			iterator.remove();
			futureMap.remove(taskId);
			taskMap.remove(taskId);
		}
	}

	public void start() {
		startMonitor();
	}

	/**
	 * Restarting replaces the monitor. stopMonitor only sets a flag, so the old thread ends at its
	 * next check while the new thread is already running.
	 */
	void startMonitor() {
		if (monitorThread != null) {
			stopMonitor();
		}
		monitorRunnable = new MonitorRunnable();
		monitorThread = new Thread(monitorRunnable);
		monitorThread.start();
	}

	/**
	 * Only sets the flag. It neither interrupts nor joins the thread.
	 */
	void stopMonitor() {
		monitorRunnable.stopRequested = true;
	}

	/**
	 * 恢复线程、发布通知
	 **/
	public synchronized void recoverUpLoad(UploadBatch batch) {

		// Reuses the task id stored on the batch. Recovering a batch whose task id is still in
		// taskMap therefore does nothing until stopTask or stopAllTask frees that id.
		RecoverAlterAlbumTask recoverAlarm = new RecoverAlterAlbumTask(batch);
		recoverAlarm.setPriority(Task.Normal);
		recoverAlarm.setTaskId(batch.getTaskId());
		addTask(recoverAlarm);
	}

	/**
	 * Resumes a stored batch. post stores postState 0, and postState becomes 1 only after a
	 * publish response has been handled. State 0 redoes the whole publish; state 1 schedules only
	 * the remaining uploads or the end call.
	 */
	class RecoverAlterAlbumTask extends Task<Notice> {
		UploadBatch batch;

		public RecoverAlterAlbumTask(UploadBatch batch) {
			this.batch = batch;
		}

		@Override
		public Notice call() throws Exception {
			Log.e("进入恢复任务", "进入恢复任务");
			// Images, audio and video are reloaded from the DAOs by batch id before branching,
			// because both branches read the image list from the batch.
			batch.setImages(imageDao.getImagesByBatchId(batch.getId()));
			batch.setAudioInfos(audioDao.getAudiosByBatchId(batch.getId()));
			batch.setVideoInfo(videoDao.getVideoByBatchId(batch.getId()));
			Log.e("uploadBatch中的图片数量", "" + batch.getImages().size());
			Log.e("公告发布状态$$$", "" + batch.getPostState());
			if (batch.getPostState() == 0) {
				if ((batch.getIsVideo() != null) && (batch.getIsVideo().equals("1"))) {// 小视频
					Log.e("上传小视频", "上传小视频");
					try {
						// 小视频没有发送发布请求，result 为空
						Result result = null;

						if (result.getCode().equals("15013") && !Thread.currentThread().isInterrupted()
								|| result.getCode().equals("18013") && !Thread.currentThread().isInterrupted()) {
							Log.e("上传小视频第一个接口成功", "上传小视频第一个接口成功");
							JSONObject _entity = (JSONObject) result.entity;
							String notice_id = null;
							String batch_id = null;
							if (_entity.has("notice_id")) {
								notice_id = _entity.getString("notice_id");
							}

							if (_entity.has("growth_id")) {
								notice_id = _entity.getString("growth_id");
							}

							if (_entity.has("album_id")) {
								notice_id = _entity.getString("album_id");
							}

							if (_entity.has("batch_id")) {
								batch_id = _entity.getString("batch_id");
								Log.e("上传视频返回的batch_id", batch_id);
							}

							if (notice_id != null && batch_id != null
									&& !Thread.currentThread().isInterrupted()) {
								batchDao.changeBatchId(batch.getId(), batch_id,
										notice_id);
								videoDao.changeBatchId(batch.getId(), batch_id,
										notice_id);
								batch.setId(batch_id);
								batch.setEntityId(notice_id);
							}
							batchDao.changeBatchState(batch_id, 1);
							batchDao.changePostState(batch_id, 1);
							if (listener != null && listener.get() != null) {
								listener.get().onProgress(batch, -1);
							}
						} else {
							// 通知页面停止并显示
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											application
													.getApplicationContext(),
											"服务器异常，请稍后重试",
											Toast.LENGTH_SHORT).show();
								}
							});
						}

					} catch (Exception e) {
						// Any failure in the video branch marks the batch state 2, tells the
						// net-state listener and posts a retry toast.
						Log.e("网络太慢图片上传异常", "网络太慢图片上传异常" + e.toString());
						// 通知页面停止并显示
						batchDao.changeBatchState(batch.getId(), 2);
						if (netStateListener != null) {
							if (netStateListener.get() != null) {
								netStateListener.get().onBadNetState(batch);
							}
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										application
												.getApplicationContext(),
												"上传异常，请重试",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				} else {
					// The image branch repeats the sequence of AlterAlbumTask.call: compress,
					// rewrite the stored image rows, publish, then hand out the uploads.
					Log.e("上传图片", "上传图片");
					Log.e("未调用发布公告接口", "未调用发布公告接口");
					// 压缩前
					Log.e("恢复后压缩前", "" + batch.getImages().size());
					// 开始压缩图片
					batch.setNeedUploadImgs(compressImages(batch.getImages()));
					// 压缩后

					Log.e("恢复后压缩后", "" + batch.getNeedUploadImgs().size());

					// 数据库中先删掉
					imageDao.deleteByTemporaryId(batch.getId());

					// 如果压缩结果是空的就删掉图片
					if (batch.getId() != null && batch != null) {

						// The loop walks backwards so that removing index j does not shift entries
						// it has yet to visit. Images whose compressed MD5 is null are deleted
						// from the database and dropped from the list, which compressImages
						// returns as the images list itself.
						for (int j = batch.getNeedUploadImgs().size() - 1; j >= 0
								&& !Thread.currentThread().isInterrupted(); j--) {
							if (batch.getNeedUploadImgs().get(j)
									.getCompressedMd5() == null) {
								final String imgName = batch.getNeedUploadImgs()
										.get(j).getName();
								imageDao.deleteImageById(
										batch.getNeedUploadImgs().get(j).getId(),
										batch.getId());
								batch.getNeedUploadImgs().remove(j);

								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(
												application
														.getApplicationContext(),
												imgName + "图片异常，已移出上传",
												Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								Log.e("压缩的MD5",
										"ID:" + String.valueOf(batch.getNeedUploadImgs().get(j))
												+ "   MD5:"
												+ batch.getNeedUploadImgs().get(j)
														.getCompressedMd5());
							}
						}
					}

					// 数据库中添加压缩后的图片
					if (batch.getId() != null && batch != null) {
						// Until the server answers, the entity id and batch id of every image are
						// both the local batch id. Both are rewritten once the response brings the
						// server's ids.
						for (int i = 0; i < batch.getNeedUploadImgs().size()
								&& !Thread.currentThread().isInterrupted(); i++) {

							batch.getNeedUploadImgs().get(i)
									.setEntityId(batch.getId());
							// 重新设置Entityid为公告的id
							batch.getNeedUploadImgs().get(i)
									.setBatchId(batch.getId());
							batch.getNeedUploadImgs().get(i)
									.setUploadType(batch.getType());

						}

					}

					imageDao.addImages(batch.getNeedUploadImgs());

					try {
						Result result = null;
						// The publish request is sent only for type 3 with postType 1.
						if (batch.getType() == 3 && batch.getPostType() == 1) {
							result = ApiClient.postNoticeNew(application,
									batch);
						}

						Log.e("发布公告和编辑公告result", result.toString());

						if (result != null) {
							if (result.entity != null) {
								// On code 32014 the ids are swapped for the server's, images are
								// matched with the returned list, and one UpLoadTask per image is
								// queued. On 32026 every image is marked state 3 and PostEnd is
								// queued directly. Any other code only shows a toast in this
								// branch.
								if (batch.getType() == 3 && result.getCode().equals("32014")) {
									JSONObject _entity = (JSONObject) result.entity;
									String notice_id = null;
									String batch_id = null;
									try {
										// The keys are read in order, and each later key
										// overwrites notice_id. An entity carrying both notice_id
										// and album_id therefore yields the album_id value.
										if (_entity.has("notice_id")) {
											notice_id = _entity.getString("notice_id");
										}

										if (_entity.has("growth_id")) {
											notice_id = _entity
													.getString("growth_id");
										}

										if (_entity.has("album_id")) {
											notice_id = _entity
													.getString("album_id");
										}

										if (_entity.has("batch_id")) {
											batch_id = _entity
													.getString("batch_id");
										}

										// batch.getId() still returns the old local id at this
										// point. That old id is what the DAO calls receive as
										// their first argument before the in-memory batch takes
										// the server's ids.
										if (notice_id != null && batch_id != null) {
											batchDao.changeBatchId(batch.getId(),
													batch_id, notice_id);
											imageDao.changeBatchId(batch.getId(),
													batch_id, notice_id);
											batch.setId(batch_id);
											batch.setEntityId(notice_id);
											batchDao.changeBatchState(batch_id, 1);
											if (listener != null
													&& listener.get() != null) {
												listener.get().onProgress(batch, -1);
											}
											if (notice_id != null && batch_id != null) {

												for (int i = 0; i < batch
														.getNeedUploadImgs().size()
														&& !Thread.currentThread().isInterrupted(); i++) {
													batch.getNeedUploadImgs()
															.get(i)
															.setEntityId(notice_id);
													// 重新设置batchid
													batch.getNeedUploadImgs()
															.get(i)
															.setBatchId(batch_id);
													batch.getNeedUploadImgs()
															.get(i)
															.setUploadType(
																	batch.getType());
												}
											}

										}
										Log.e("执行完setProgress",
												"执行完setProgress回到PostNotice");
										if (_entity.has("image")) {
											Log.e("进入if判断", "没进if判断");
											JSONArray jsonArray = _entity
													.getJSONArray("image");
											if (jsonArray != null
													&& jsonArray.length() > 0) {
												List<ImageInfo> tempimg = ImageInfo
														.parseUpload(jsonArray);

												// Each image still to upload is matched by id
												// against the server's list. A match takes the
												// returned name as its new id, both in memory and
												// through the DAO, and stops the scan. An image
												// absent from the list is marked state 3 and
												// removed. For local ids a and b and a returned list
												// holding only a, b is removed without being
												// uploaded and a is renamed.
												for (int i = batch
														.getNeedUploadImgs().size() - 1; i >= 0
														&& !Thread.currentThread().isInterrupted()
														&& !exit; i--) {
													ImageInfo _info = batch
															.getNeedUploadImgs()
															.get(i);
													for (int j = 0; j < tempimg
															.size()
															&& !Thread.currentThread().isInterrupted()
															&& !exit; j++) {
														String id = tempimg.get(j)
																.getId();
														String nid = tempimg.get(j)
																.getName();

														if (_info.getId()
																.equals(id)) {
															batch.getNeedUploadImgs()
																	.get(i)
																	.setId(nid);// 把原来的id改为上传接口返回的id
															imageDao.changeId(id,
																	nid, batch.getId());
															break;
														}
														if (j == tempimg.size() - 1
																&& !_info.getId().equals(id)) {
															imageDao.changeUpLoadState(
																	_info.getLocalPath(),
																	batch_id, 3);
															batch.getNeedUploadImgs()
																	.remove(i);
														}
													}
												}

												// A second pass over the full image list marks state
												// 3 for any image that the server list does not
												// contain.
												for (int i = batch.getImages()
														.size() - 1; i >= 0
														&& !Thread.currentThread().isInterrupted()
														&& !exit; i--) {
													ImageInfo _info = batch
															.getImages().get(i);
													for (int j = 0; j < tempimg
															.size()
															&& !Thread.currentThread().isInterrupted()
															&& !exit; j++) {
														String id = tempimg.get(j)
																.getId();
														String nid = tempimg.get(j)
																.getName();
														if (_info.getId()
																.equals(id)) {
															batch.getNeedUploadImgs()
																	.get(i)
																	.setId(nid);// 把原来的id改为上传接口返回的id
														}
														if (j == tempimg.size() - 1
																&& !_info.getId().equals(id)) {
															imageDao.changeUpLoadState(
																	_info.getLocalPath(),
																	batch_id, 3);
														}
													}
												}
											}
										}
										// postState 1 is stored only after the response has been
										// processed, so a later recovery takes the resume branch
										// instead of publishing again.
										batchDao.changePostState(batch_id, 1);
										batch.setNeedUpload(batch
												.getNeedUploadImgs().size());
										for (int j = 0; j < batch
												.getNeedUploadImgs().size()
												&& !Thread.currentThread().isInterrupted(); j++) {
											// Upload task ids join the image id and the batch id,
											// so the same image in another batch gets its own
											// entry in taskMap.
											UpLoadTask upPostTask = new UpLoadTask(
													batch.getNeedUploadImgs()
															.get(j), batch);
											upPostTask
													.setTaskId(batch
															.getNeedUploadImgs()
															.get(j).getId()
															+ batch.getId());
											addTask(upPostTask);
										}
									} catch (Exception e) {
										e.printStackTrace();
										Log.e("catch===========", e.toString());
									}

								} else if (batch.getType() == 3
										&& result.getCode().equals("32026")) {
									// This code needs no image upload: every image is marked state
									// 3 and PostEnd is queued straight away.
									JSONObject _entity = (JSONObject) result.entity;
									String notice_id = null;
									String batch_id = null;
									try {
										if (_entity.has("notice_id")) {
											notice_id = _entity
													.getString("notice_id");
										}

										if (_entity.has("growth_id")) {
											notice_id = _entity
													.getString("growth_id");
										}

										if (_entity.has("album_id")) {
											notice_id = _entity
													.getString("album_id");
										}

										if (_entity.has("batch_id")) {
											batch_id = _entity
													.getString("batch_id");
										}

										if (notice_id != null && batch_id != null) {
											batchDao.changeBatchId(batch.getId(),
													batch_id, notice_id);
											imageDao.changeBatchId(batch.getId(),
													batch_id, notice_id);
											batch.setId(batch_id);
											batch.setEntityId(notice_id);
											batchDao.changeBatchState(batch_id, 1);
											if (listener != null
													&& listener.get() != null) {
												listener.get()
														.onProgress(batch, 0);
											}
											if (notice_id != null && batch_id != null) {
												for (int i = 0; i < batch
														.getNeedUploadImgs().size()
														&& !Thread.currentThread().isInterrupted(); i++) {
													batch.getNeedUploadImgs()
															.get(i)
															.setEntityId(notice_id);
													batch.getNeedUploadImgs()
															.get(i)
															.setBatchId(batch_id);
													batch.getNeedUploadImgs()
															.get(i)
															.setUploadType(
																	batch.getType());
												}
											}
										}

										for (int i = 0; i < batch
												.getNeedUploadImgs().size()
												&& !Thread.currentThread().isInterrupted(); i++) {
											ImageInfo info = batch
													.getNeedUploadImgs().get(i);
											imageDao.changeUpLoadState(
													info.getLocalPath(), batch_id, 3);
										}

										batchDao.changePostState(batch_id, 1);
										PostEnd endpost = new PostEnd(batch);
										endpost.setTaskId(batch.getId());
										addTask(endpost);

									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													application
															.getApplicationContext(),
													"服务器异常，请稍后重试",
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}
					} catch (InterruptedException e) {
						Log.e("点击暂停", "捕获InterruptedException");
						e.printStackTrace();
					} catch (SQLiteFullException e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										application
												.getApplicationContext(),
										"内存空间已满，请清理空间后重试",
										Toast.LENGTH_LONG).show();
							}
						});
						Log.e("磁盘空间已满", "磁盘空间已满" + e.toString());
						batchDao.changeBatchState(batch.getId(), 2);
						if (netStateListener != null) {
							if (netStateListener.get() != null) {
								netStateListener.get().onBadNetState(batch);
							}
						}

					} catch (Exception e) {
						// 通知页面停止并显示
						batchDao.changeBatchState(batch.getId(), 2);
						if (netStateListener != null) {
							if (netStateListener.get() != null) {
								netStateListener.get().onBadNetState(batch);
							}
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										application
												.getApplicationContext(),
												"上传异常，请重试",
										Toast.LENGTH_SHORT).show();
							}
						});
						Log.e("网络太慢图片上传异常", "网络太慢图片上传异常" + e.toString());
					}
				}

			} else if (batch.getPostState() == 1
					&& !Thread.currentThread().isInterrupted()) {
				Log.e("已调用发布接口", "已调用发布接口");
				// A video batch needs only the end call, and that call is queued only when the
				// stored video has upload state 3.
				if (batch.getIsVideo().equals("1")
						&& !Thread.currentThread().isInterrupted()) {
					if (batch.getVideoInfo().getUpLoadState() == 3) {
						PostEnd endpost = new PostEnd(batch);
						endpost.setTaskId(batch.getId());
						addTask(endpost);
					}
				}else{
					// Only images still at upload state 0 are sent again. With five images of
					// which two are at state 0, needUpload becomes 2 and two UpLoadTasks are
					// queued.
					ArrayList<ImageInfo> tempImgList = new ArrayList<ImageInfo>();
					for (int i = 0; i < batch.getImages().size()
							&& !Thread.currentThread().isInterrupted(); i++) {

						if (batch.getImages().get(i).getUpLoadState() == 0) {
							tempImgList.add(batch.getImages().get(i));

						}
					}

					batch.setNeedUploadImgs(tempImgList);
					batch.setNeedUpload(batch.getNeedUploadImgs().size());// 总共需要提交服务器的数量
					Log.e("恢复后需要上传几张图片", "" + batch.getNeedUpload());

					// When nothing is left to upload, the batch goes straight to the end call.
					if (batch.getNeedUpload() == 0
							&& !Thread.currentThread().isInterrupted()) {
						PostEnd endpost = new PostEnd(batch);
						endpost.setTaskId(batch.getId());
						addTask(endpost);

					} else {
						// 分发图片上传任务

						for (int i = 0; i < batch.getNeedUploadImgs().size()
								&& !Thread.currentThread().isInterrupted(); i++) {
							UpLoadTask upPostTask = new UpLoadTask(batch
									.getNeedUploadImgs().get(i), batch);
							upPostTask.setTaskId(batch.getNeedUploadImgs()
									.get(i).getId()
									+ batch.getId());
							addTask(upPostTask);
						}
					}
					
					
					// The batch is moved to state 1 only when it was still at 0; any other stored
					// state is kept.
					if (batch.getUpLoadState() == 0) {
						batchDao.changeBatchState(batch.getId(), 1);
					}
				}
				

			}

			return null;
		}

		@Override
		protected int prepareStage() {
			return 0;
		}

		@Override
		protected int finishStage() {
			return 0;
		}
	}

	/**
	 * Callback with no arguments, fired by PostEnd after the end call succeeds.
	 */
	public interface OnUpFinished {
		void finished();
	}

	/**
	 * Uploads one compressed image as a multipart POST, records the outcome, reports progress and
	 * queues PostEnd once the batch reports done. Up to three of these tasks for the same batch
	 * can run at once on the pool, and all of them update the same batch object.
	 */
	class UpLoadTask extends Task<Result> {
		ImageInfo image;

		UploadBatch batch;

		public UpLoadTask(ImageInfo image, UploadBatch batch) {
			this.image = image;
			this.batch = batch;
		}

		@Override
		public void setPause() {
			super.setPause();
			if (httpPost != null) {
				httpPost.abort();
			}
		}

		@Override
		public Result call() throws Exception {
			if (image.getCompressPath() != null) {
				Log.e("图片压缩路径", image.getCompressPath().toString());
			} else {
				Log.e("图片压缩路径", "图片压缩路径为空");
			}

			HttpClient client;
			Result result = null;
			try {
				File compressPathfile = new File(image.getCompressPath());
				// 如果压缩图不存在上传前要重新压缩
				if (!compressPathfile.exists()) {
					compressImage(image);
					Log.e("上传前重新压缩了", "上传前重新压缩了");
				}

				// The in-memory image goes to state 1 before sending. The stored row is changed
				// only on success, to state 3.
				image.setUpLoadState(1);
				client = new DefaultHttpClient();
				// Connect timeout is 5000 ms and socket read timeout is 50000 ms; each surfaces as
				// one of the timeout exceptions caught below.
				client.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				client.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 50000);
				HttpContext context = new BasicHttpContext();

				if (batch.getType() == 3
						&& !Thread.currentThread().isInterrupted()) {
					httpPost = new HttpPost("https://api.example/bureau/addNoticeImage");
				}

				// The progress listener is empty, so the counting wrapper only forwards the bytes
				// in this upload.
				CustomMultipartEntity multipartContent = new CustomMultipartEntity(
						new CustomMultipartEntity.ProgressListener() {

							@Override
							public void transferred(long num) {

							}
						});

				// sid comes from the application. notice_id is the image's entity id, which the
				// publish step replaced with the server's notice id.
				multipartContent.addPart("sid", new StringBody(application
						.getSid(), Charset.forName("UTF-8")));

				if (batch.getType() == 3
						&& !Thread.currentThread().isInterrupted()) {
					multipartContent.addPart("notice_id", new StringBody(image
							.getEntityId(), Charset.forName("UTF-8")));
				}

				multipartContent.addPart("batch_id", new StringBody(batch
						.getId(), Charset.forName("UTF-8")));

				Log.e("单张上传图片的图片id", image.getId());
				multipartContent.addPart("image_id", new StringBody(image
						.getId(), Charset.forName("UTF-8")));
				multipartContent.addPart("image", new FileBody(new File(image
						.getCompressPath())));

				httpPost.setEntity(multipartContent);

				HttpResponse e = client.execute(httpPost, context);
				String jsonResponse = EntityUtils.toString(e.getEntity());
				result = Result.parse(jsonResponse);
				Log.e("上传图片返回的信息",
						result.getCode() + ":" + result.getMessage().toString());

				// Codes 32016 and 14015 both count as success for type 3. Any other code marks the
				// whole batch state 2, not just this image.
				if ((batch.getType() == 3) && (result.getCode().equals("32016")
						|| result.getCode().equals("14015"))) {
					imageDao.changeUpLoadState(image.getLocalPath(),
							batch.getId(), 3);
					// The uploaded count and the done check live on the shared batch object, which
					// is read again right after for the progress callback.
					batch.changeUploadedNum();
					Log.e("已上传图片数量", String.valueOf(batch.getUploadedNum()));
					if (listener != null) {
						if (listener.get() != null) {
							listener.get().onProgress(batch,
									batch.getUploadedNum());
						}
					}
				} else {
					Log.d("thp", result.getCode() + result.getMessage());
					batchDao.changeBatchState(batch.getId(), 2);
					if (netStateListener != null) {
						if (netStateListener.get() != null) {
							netStateListener.get().onBadNetState(batch);
						}
					}
				}

				// done is checked after each upload whatever the result code was, and PostEnd is
				// queued only when the thread has not been interrupted.
				if (batch.done() && !Thread.currentThread().isInterrupted()) {// 如果图片全部上传完成就调用end接口
					PostEnd endpost = new PostEnd(batch);
					endpost.setTaskId(batch.getId());
					if (!Thread.currentThread().isInterrupted()) {
						addTask(endpost);
					}
				}

				Log.e("结束图片接口任务", "结束图片接口任务");
				return result;

			} catch (ConnectTimeoutException e) {
				batchDao.changeBatchState(batch.getId(), 2);
				if (netStateListener != null) {
					if (netStateListener.get() != null) {
						netStateListener.get().onBadNetState(batch);
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(application.getApplicationContext(),
								"网络异常(100)，请重试", Toast.LENGTH_SHORT).show();
					}
				});
			} catch (org.apache.commons.httpclient.ConnectTimeoutException e1) {
				batchDao.changeBatchState(batch.getId(), 2);
				if (netStateListener != null) {
					if (netStateListener.get() != null) {
						netStateListener.get().onBadNetState(batch);
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(application.getApplicationContext(),
								"网络异常(101)，请重试", Toast.LENGTH_SHORT).show();
					}
				});
			} catch (SocketTimeoutException e2) {
				Log.e("网络太慢图片上传异常", "网络太慢图片上传异常" + e2.toString());
				batchDao.changeBatchState(batch.getId(), 2);
				if (netStateListener != null) {
					if (netStateListener.get() != null) {
						netStateListener.get().onBadNetState(batch);
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(application.getApplicationContext(),
								"网络异常(200)，请重试", Toast.LENGTH_SHORT).show();
					}
				});
			} catch (IOException ioe) {
				// Pausing sets exit and aborts httpPost, and execute then throws an IOException
				// that ends up here. The batch state is left unchanged so a pause is not recorded
				// as a failure; any other IOException fails the batch. The timeout catches above
				// must stay ahead of this one because both are IOException subclasses.
				Log.e("点击暂停", "捕获IOException" + ioe.toString());
				if (!exit) {
					batchDao.changeBatchState(batch.getId(), 2);
					if (netStateListener != null) {
						if (netStateListener.get() != null) {
							netStateListener.get().onBadNetState(batch);
						}
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(application.getApplicationContext(),
									"上传异常，请重试", Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (InterruptedException e) {
				Log.e("点击暂停", "捕获InterruptedException");
				e.printStackTrace();
			} catch (SQLiteFullException e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(application.getApplicationContext(),
								"内存空间已满，请清理空间后重试",
								Toast.LENGTH_LONG).show();
					}
				});
				Log.e("磁盘空间已满", "磁盘空间已满" + e.toString());
				batchDao.changeBatchState(batch.getId(), 2);
				if (netStateListener != null) {
					if (netStateListener.get() != null) {
						netStateListener.get().onBadNetState(batch);
					}
				}

			} catch (Exception e2) {
				e2.printStackTrace();
				Log.e("上传异常", e2.toString());
				batchDao.changeBatchState(batch.getId(), 2);
				if (netStateListener != null) {
					if (netStateListener.get() != null) {
						netStateListener.get().onBadNetState(batch);
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(application.getApplicationContext(),
								"上传异常，请重试", Toast.LENGTH_SHORT).show();
					}
				});
			} finally {
				// The compressed file is deleted whatever the outcome, unless scaling failed and it
				// is the original photo itself. A later retry therefore finds it missing and
				// recompresses it at the top of call().
				File compressPathfile2 = new File(image.getCompressPath());
				// 删除压缩图文件，并从媒体库中移除
				if (compressPathfile2.exists() && !image.getCompressPath().equals(image.getLocalPath())) {
					if (compressPathfile2.delete()) {
						try {
							// After the file is deleted, its media store entry is removed by
							// matching its path in the DATA column. A failure there is only
							// printed and does not affect the result.
							int rows = application
									.getContentResolver()
									.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											MediaStore.Images.Media.DATA + "=?",
											new String[] { compressPathfile2
													.toString() });
							Log.v("ExternalStorage", "delete rows = " + rows);
						} catch (Throwable th) {
							th.printStackTrace();
						}
						Log.e("删除压缩图成功", "删除压缩图成功");
					}
				}
			}
			Log.e("结束图片接口任务", "结束图片接口任务");
			// Reached only after one of the catch blocks ran, so the future of a failed or paused
			// upload yields null.
			return null;
		}

		@Override
		protected int prepareStage() {
			return 0;
		}

		@Override
		protected int finishStage() {
			return 0;
		}

	}

	/**
	 * Sends the end call for a batch once its images are through. Success code 32018 sets batch
	 * state 3, notifies the progress, finish and upFinished listeners and shows a toast. Any other
	 * code with an entity only shows an error toast.
	 */
	public class PostEnd extends Task<Result> {
		UploadBatch batch;

		public PostEnd(UploadBatch batch) {
			this.batch = batch;
		}

		@Override
		public Result call() throws Exception {
			Log.e("开始调用end接口", "开始调用end接口");
			Result result = null;
			try {
				if (!Thread.currentThread().isInterrupted()) {
					if (batch.getType() == 3
							&& !Thread.currentThread().isInterrupted()) {
						// By the time this runs, the entity id and batch id are the server's
						// values, because the publish step replaced them on the batch.
						result = ApiClient.postNoticeEnd(application,
								batch.getEntityId(), batch.getId());
					}

					Log.e("调用end返回", result.getCode() + "");
					if (result != null) {
						if (result.entity != null) {
							if (batch.getType() == 3
									&& result.getCode().equals("32018")) {
								batchDao.changeBatchState(batch.getId(), 3);
								Log.e("已调用end接口", "公告已经调用完end接口");
								if (listener != null && listener.get() != null) {
									listener.get().onProgress(batch, -1);
								}

								if (finishListener != null
										&& finishListener.get() != null) {
									finishListener.get().finished(batch.getId());
								}
								if (upFinished != null && upFinished.get() != null) {
									upFinished.get().finished();
								}
								handler.post(new Runnable() {

									@Override
									public void run() {
										// The toast text depends on the batch type: 3, 1 and 2
										// each have their own message, and any other type gets no
										// toast.
										if (batch.getType() == 3) {
											Toast.makeText(
													application.getApplicationContext(),
													"公告发布完成", Toast.LENGTH_SHORT)
													.show();
										} else if (batch.getType() == 1) {
											Toast.makeText(
													application.getApplicationContext(),
													"相册发布完成", Toast.LENGTH_SHORT)
													.show();
										} else if (batch.getType() == 2) {
											Toast.makeText(
													application.getApplicationContext(),
													"成长记发布完成", Toast.LENGTH_SHORT)
													.show();
										}
									}
								});

								Log.e("发布成功", "发布成功");
							} else {
								Log.e("调用end接口的返回值", result.getMessage());
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(application.getApplicationContext(),
												"服务器异常，请稍后重试", Toast.LENGTH_SHORT)
												.show();
									}
								});
							}
						}
					}
				}
			} catch (InterruptedException e) {
				Log.e("点击暂停", "捕获InterruptedException" + e.toString());
				e.printStackTrace();
			} catch (SQLiteFullException e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(application.getApplicationContext(),
								"内存空间已满，请清理空间后重试",
								Toast.LENGTH_LONG).show();
					}
				});
				Log.e("磁盘空间已满", "磁盘空间已满" + e.toString());
				batchDao.changeBatchState(batch.getId(), 2);
				if (netStateListener != null) {
					if (netStateListener.get() != null) {
						netStateListener.get().onBadNetState(batch);
					}
				}
			} catch (Exception e1) {

				batchDao.changeBatchState(batch.getId(), 2);
				if (netStateListener != null) {
					if (netStateListener.get() != null) {
						netStateListener.get().onBadNetState(batch);
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(application.getApplicationContext(),
								"上传异常(E100)，请重试", Toast.LENGTH_SHORT).show();
					}
				});
				Log.e("异步上传调用END异常", "异步上传调用END异常" + e1.toString());
			}
			Log.e("结束end接口任务", "结束end接口任务");
			return null;
		}

		@Override
		protected int prepareStage() {
			return 0;
		}

		@Override
		protected int finishStage() {
			return 0;
		}
	}

	/**
	 * First task of a new batch from post. It compresses the images, rewrites their stored rows,
	 * calls the publish endpoint and, depending on the code, queues per-image uploads or the end
	 * call directly. On 32014 it reads only notice_id and batch_id, and on an unrecognised code it
	 * also fails the batch with state 2.
	 */
	class AlterAlbumTask extends Task<Notice> {

		UploadBatch batch;

		public AlterAlbumTask(UploadBatch batch) {
			this.batch = batch;
		}

		@Override
		public Notice call() throws Exception {
			Log.e("开始异步任务", "开始异步任务");
			// 判断不是小视频
			if (batch.getIsVideo() == null || !batch.getIsVideo().equals("1")) {
				Log.e("上传图片", "上传图片");
				// 开始压缩图片
				batch.setNeedUploadImgs(compressImages(batch.getImages()));

				// 数据库中先删掉
				imageDao.deleteByTemporaryId(batch.getId());

				// 如果压缩结果是空的就删掉图片
				if (batch.getId() != null && batch != null) {

					for (int j = batch.getNeedUploadImgs().size() - 1; j >= 0
							&& !Thread.currentThread().isInterrupted(); j--) {
						if (batch.getNeedUploadImgs().get(j).getCompressedMd5() == null) {

							final String imgName = batch.getNeedUploadImgs()
									.get(j).getName();

							// 删除数据库图片
							imageDao.deleteImageById(batch.getNeedUploadImgs()
									.get(j).getId(), batch.getId());
							batch.getNeedUploadImgs().remove(j);

							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											application
													.getApplicationContext(),
											imgName + "图片异常，已移出上传",
											Toast.LENGTH_SHORT).show();
								}
							});

						} else {
							Log.e("压缩的MD5", batch.getNeedUploadImgs().get(j)
									.getCompressedMd5());
						}
					}
				}

				//数据库中添加压缩后的图片
				if (batch.getId() != null && batch != null) {
					for (int i = 0; i < batch.getNeedUploadImgs().size()
							&& !Thread.currentThread().isInterrupted(); i++) {

						batch.getNeedUploadImgs().get(i)
								.setEntityId(batch.getId());
						// 重新设置Entityid为公告的id
						batch.getNeedUploadImgs().get(i)
								.setBatchId(batch.getId());
						batch.getNeedUploadImgs().get(i)
								.setUploadType(batch.getType());

					}

				}

				imageDao.addImages(batch.getNeedUploadImgs());
				// cancel(true) from stopTask interrupts this thread. Checking here keeps a paused
				// batch from reaching the publish request after its images have been stored.
				if (!Thread.currentThread().isInterrupted()) {

					try {
						Result result = null;
						Log.e("发布的任务类型", batch.getType() + " ");

						if (batch.getType() == 3 && batch.getPostType() == 1) {
							result = ApiClient.postNoticeNew(application, batch);
						}
						Log.e("发布公告和编辑公告result", result.toString());

						if (result != null) {
							if (result.entity != null) {
								if ((batch.getType() == 3)
										&& result.getCode().equals("32014")) {
									JSONObject _entity = (JSONObject) result.entity;
									String notice_id = null;
									String batch_id = null;
									try {
										if (_entity.has("notice_id")) {
											notice_id = _entity
													.getString("notice_id");
										}

										if (_entity.has("batch_id")) {
											batch_id = _entity
													.getString("batch_id");
										}

										if (notice_id != null && batch_id != null) {
											batchDao.changeBatchId(batch.getId(),
													batch_id, notice_id);
											imageDao.changeBatchId(batch.getId(),
													batch_id, notice_id);
											batch.setId(batch_id);
											batch.setEntityId(notice_id);
											batchDao.changeBatchState(batch_id, 1);
											if (listener != null
													&& listener.get() != null) {
												listener.get()
														.onProgress(batch, 0);

											}
											if (notice_id != null && batch_id != null) {

												for (int i = 0; i < batch
														.getNeedUploadImgs().size()
														&& !Thread.currentThread().isInterrupted()
														&& !exit; i++) {
													batch.getNeedUploadImgs()
															.get(i)
															.setEntityId(notice_id);
													batch.getNeedUploadImgs()
															.get(i)
															.setBatchId(batch_id);
													batch.getNeedUploadImgs()
															.get(i)
															.setUploadType(
																	batch.getType());
												}
											}

										}
										Log.e("执行完setProgress",
												"执行完setProgress回到PostNotice");
										if (_entity.has("image")) {
											Log.e("进入if判断", "没进if判断");
											JSONArray jsonArray = _entity
													.getJSONArray("image");
											if (jsonArray != null
													&& jsonArray.length() > 0) {
												List<ImageInfo> tempimg = ImageInfo
														.parseUpload(jsonArray);

												// A pause or interrupt ends this matching early as
												// well, leaving the images not yet visited with
												// their local ids and their current state.
												for (int i = batch
														.getNeedUploadImgs().size() - 1; i >= 0
														&& !Thread.currentThread().isInterrupted()
														&& !exit; i--) {
													ImageInfo _info = batch
															.getNeedUploadImgs()
															.get(i);
													for (int j = 0; j < tempimg
															.size()
															&& !Thread.currentThread().isInterrupted()
															&& !exit; j++) {
														String id = tempimg.get(j)
																.getId();
														String nid = tempimg.get(j)
																.getName();

														if (_info.getId()
																.equals(id)) {
															batch.getNeedUploadImgs()
																	.get(i)
																	.setId(nid);// 把原来的id改为上传接口返回的id
															imageDao.changeId(id,
																	nid, batch.getId());
															break;
														}
														if (j == tempimg.size() - 1
																&& !_info.getId().equals(id)) {
															imageDao.changeUpLoadState(
																	_info.getLocalPath(),
																	batch_id, 3);
															batch.getNeedUploadImgs()
																	.remove(i);
														}

													}
												}

												for (int i = batch.getImages()
														.size() - 1; i >= 0
														&& !Thread.currentThread().isInterrupted()
														&& !exit; i--) {
													ImageInfo _info = batch
															.getImages().get(i);
													for (int j = 0; j < tempimg
															.size()
															&& !Thread.currentThread().isInterrupted()
															&& !exit; j++) {
														String id = tempimg.get(j)
																.getId();

														String nid = tempimg.get(j)
																.getName();
														if (_info.getId()
																.equals(id)) {
															batch.getNeedUploadImgs()
																	.get(i)
																	.setId(nid);// 把原来的id改为上传接口返回的id
														}
														if (j == tempimg.size() - 1
																&& !_info.getId().equals(id)) {
															imageDao.changeUpLoadState(
																	_info.getLocalPath(),
																	batch_id,
																	3);
														}
													}
												}
											}

										}
										batchDao.changePostState(batch_id, 1);
										batch.setNeedUpload((batch
												.getNeedUploadImgs().size()));
										Log.e("是否关闭线程", String.valueOf(exit));
										// Upload tasks are queued only while the task is neither
										// paused nor interrupted. If a pause lands part way
										// through, recovery later picks up the images whose stored
										// state is still 0.
										for (int j = 0; j < batch
												.getNeedUploadImgs().size()
												&& !Thread.currentThread().isInterrupted()
												&& !exit; j++) {
											UpLoadTask upPostTask = new UpLoadTask(
													batch.getNeedUploadImgs()
															.get(j), batch);
											upPostTask
													.setTaskId(batch
															.getNeedUploadImgs()
															.get(j).getId()
															+ batch.getId());
											addTask(upPostTask);
										}

									} catch (JSONException e) {
										// Only JSONException is caught at this level. Other
										// exceptions reach the outer catches, which fail the batch
										// with state 2.
										e.printStackTrace();
										Log.e("catch===========", e.toString());
									}

								} else if ((batch.getType() == 3)
										&& result.getCode().equals("32026")) {
									// State 1 is written under the local id before the ids are
									// swapped, and written again under the server id further down.
									batchDao.changeBatchState(batch.getId(), 1);

									JSONObject _entity = (JSONObject) result.entity;
									String notice_id = null;
									String batch_id = null;
									try {
										if (_entity.has("notice_id")) {
											notice_id = _entity
													.getString("notice_id");
										}

										if (_entity.has("growth_id")) {
											notice_id = _entity
													.getString("growth_id");
										}

										if (_entity.has("album_id")) {
											notice_id = _entity
													.getString("album_id");
										}

										if (_entity.has("batch_id")) {
											batch_id = _entity
													.getString("batch_id");
										}

										if (notice_id != null && batch_id != null) {
											batchDao.changeBatchId(batch.getId(),
													batch_id, notice_id);
											imageDao.changeBatchId(batch.getId(),
													batch_id, notice_id);
											batch.setId(batch_id);
											batch.setEntityId(notice_id);
											if (listener != null
													&& listener.get() != null) {
												listener.get()
														.onProgress(batch, 0);
											}
											if (notice_id != null && batch_id != null) {
												for (int i = 0; i < batch
														.getNeedUploadImgs().size()
														&& !Thread.currentThread().isInterrupted()
														&& !exit; i++) {
													batch.getNeedUploadImgs()
															.get(i)
															.setEntityId(notice_id);
													batch.getNeedUploadImgs()
															.get(i)
															.setBatchId(batch_id);
													batch.getNeedUploadImgs()
															.get(i)
															.setUploadType(
																	batch.getType());
												}
											}
										}

										for (int i = 0; i < batch
												.getNeedUploadImgs().size()
												&& !Thread.currentThread().isInterrupted()
												&& !exit; i++) {
											ImageInfo info = batch
													.getNeedUploadImgs().get(i);
											imageDao.changeUpLoadState(
													info.getLocalPath(), batch_id, 3);

										}

										batchDao.changePostState(batch_id, 1);
										batchDao.changeBatchState(batch_id, 1);
										Log.e("是否退出线程exit", String.valueOf(exit));
										PostEnd endpost = new PostEnd(batch);
										endpost.setTaskId(batch.getId());
										addTask(endpost);

									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									// 通知页面停止并显示
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													application
															.getApplicationContext(),
													"服务器异常，请稍后重试",
													Toast.LENGTH_SHORT).show();
										}
									});
									// Unlike the recovery path, an unrecognised code here also
									// marks the batch state 2 and notifies the net-state listener.
									batchDao.changeBatchState(batch.getId(), 2);
									if (netStateListener != null) {
										if (netStateListener.get() != null) {
											netStateListener.get().onBadNetState(
													batch);
										}
									}

								}
							}
						}

					} catch (InterruptedException e) {
						Log.e("点击暂停", "捕获InterruptedException");
						e.printStackTrace();
					} catch (SQLiteFullException e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										application
												.getApplicationContext(),
										"内存空间已满，请清理空间后重试",
										Toast.LENGTH_LONG).show();
							}
						});
						Log.e("磁盘空间已满", "磁盘空间已满" + e.toString());
						batchDao.changeBatchState(batch.getId(), 2);
						if (netStateListener != null) {
							if (netStateListener.get() != null) {
								netStateListener.get().onBadNetState(batch);
							}
						}
					} catch (Exception e1) {
						// 通知页面停止并显示
						batchDao.changeBatchState(batch.getId(), 2);
						if (netStateListener != null) {
							if (netStateListener.get() != null) {
								netStateListener.get().onBadNetState(batch);
							}
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										application.getApplicationContext(),
										"上传异常，请重试",
										Toast.LENGTH_SHORT).show();
							}
						});

						Log.e("网络太慢图片上传异常", "网络太慢图片上传异常" + e1.toString());
					}
				}

			}
			Log.e("结束开始接口任务", "结束开始接口任务");

			return null;
		}

		@Override
		protected int prepareStage() {
			return 0;
		}

		@Override
		protected int finishStage() {
			return 0;
		}

	}

	public void setListener(WeakReference<UpLoadingFragment> listener,
			WeakReference<UpFinishFragment> finishListener) {

		// The uploading fragment serves as both the progress listener and the net-state listener.
		// These assignments compile only because the fragment types implement those interfaces. A
		// reference whose fragment has already been collected yields a new reference to null.
		this.listener = new WeakReference<OnUploadListener>(listener.get());
		this.finishListener = new WeakReference<OnUploadListener>(
				finishListener.get());
		this.netStateListener = new WeakReference<OnNetStateListener>(
				listener.get());
	}

	/**
	 * 添加相册/公告
	 * 
	 * @param notice
	 *            公告
	 */
	public synchronized void post(Notice notice, String teacherId,
			String teacherName, String child_id, int type,
			List<AudioInfo> audioInfos, List<ImageInfo> buttonList,
			int state, int noticeType) {

		// The MD5 of each original file is stored before anything else, and getImgByMd5 below
		// receives this same image list.
		for (int j = 0; j < notice.getmImgs().size(); j++) {
			ImageInfo info = notice.getmImgs().get(j);
			info.setUploadType(3);
			info.setOriginalMd5(MD5.getFileMD5(info.getLocalPath()));
		}

		// 临时的id作为批量id
		String temporaryId = System.currentTimeMillis() + "";
		// 创建任务的taskid，主要是用来暂停用的
		String taskId = UUID.randomUUID().toString();

		UploadBatch batch = null;

		// Type 1 uses the temporary id as the batch id. Type 2 uses child_id and the notice's id,
		// and also stores the given audio and image lists through deleteDao, tagged with that
		// batch id.
		if (type == 1) {
			batch = new UploadBatch(temporaryId + "",
					3, temporaryId + "",
					System.currentTimeMillis() + "", teacherId, teacherName,
					type, taskId);
		} else if (type == 2) {

			batch = new UploadBatch(child_id,
					3, notice.getNoticeId(),
					System.currentTimeMillis() + "", teacherId, teacherName,
					type, taskId);

			for (int i = 0; i < audioInfos.size(); i++) {

				audioInfos.get(i).setBatchId(batch.getId());

			}
			for (int j = 0; j < buttonList.size(); j++) {

				buttonList.get(j).setBatchId(batch.getId());

			}
			deleteDao.addAudios(audioInfos);
			deleteDao.addImgs(buttonList);

		}

		batch.setTitle(notice.getmTitle());
		batch.setContent(notice.getmContent());
		batch.setReplyType(notice.getReplyType());
		batch.setRangeType(noticeType);
		batch.setIsVideo("0");
		// 是否显示
		if (notice.getmImgs().size() == 0) {
			batch.setIsShow(0);
		} else {
			batch.setIsShow(1);
		}
		// 加入开始时间
		if (notice.getAlarmTime() != null) {
			// The alarm time is formatted as year-month-day hours:minutes:seconds with the default
			// time zone; without an alarm time, the value stored is null.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			batch.setAlarmTime(sdf.format(notice.getAlarmTime()));
		} else {
			batch.setAlarmTime(null);
		}
		// postState 0 makes a later recovery redo the whole publish rather than only the uploads.
		batch.setPostState(0);
		// images comes from the DAO lookup by MD5, while needUploadImgs is the notice's own list.
		// Only the notice's list is stamped with the temporary ids below.
		batch.setImages(imageDao.getImgByMd5(notice.getmImgs(), 3));

		// 给公告中的图片，录音，通知分配batch_id和upload_type
		if (temporaryId != null) {
			// Images and then audio are stamped with the temporary id, the batch's type and, for
			// images, upload state 0 before they are stored.
			for (int j = 0; j < notice.getmImgs().size(); j++) {
				notice.getmImgs().get(j).setEntityId(temporaryId);
				notice.getmImgs().get(j).setBatchId(temporaryId);
				notice.getmImgs().get(j).setUploadType(batch.getType());
				notice.getmImgs().get(j).setUpLoadState(0);
			}


		}
		batch.setNeedUploadImgs(notice.getmImgs());
		imageDao.addImages(batch.getNeedUploadImgs());
		// 存声音
		if (temporaryId != null) {
			for (int j = 0; j < notice.getmAudios().size(); j++) {
				notice.getmAudios().get(j).setBatchId(temporaryId);
				notice.getmAudios().get(j).setEntityId(temporaryId);
				notice.getmAudios().get(j).setUploadType(batch.getType());
			}


		}
		audioDao.addAudios(notice.getmAudios());

		batch.setAudioInfos(notice.getmAudios());
		batch.setNoticeType(state);// 存入普通公告和作业

		// The batch row is written before its task is queued, so the batch exists in storage for
		// recoverUpLoad even if the task never runs.
		batchDao.addBatch(batch);
		AlterAlbumTask alter = new AlterAlbumTask(batch);
		alter.setPriority(Task.Normal);
		alter.setTaskId(taskId);
		addTask(alter);
	}

	/**
	 * 压缩对象
	 * 
	 * 
	 */
	private ArrayList<ImageInfo> compressImages(ArrayList<ImageInfo> imgs) {
		Log.d("thp", "共" + imgs.size());
		// badCount counts images whose scaling returned null. Such an image keeps its original
		// path as the compress path, stays not compressed, and takes its MD5, size and dimensions
		// from the original file.
		int badCount = 0;
		for (int i = 0; i < imgs.size(); i++) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			ImageInfo info = imgs.get(i);
			Log.d("thp", "开始压缩图片" + info.getOriginalMd5());
			// Images already flagged as compressed are left as they are, so running this again on
			// a recovered batch does not scale them a second time.
			if (!info.isCompressed()) {
				// The name becomes the pinyin spelling of the file name without its extension, and
				// the id becomes a fresh temporary name, replacing whatever id the image had
				// before.
				info.setName(PinYinUtil.converterToSpell(FileUtils
						.getFileNameNoFormat(info.getLocalPath())));
				info.setId(ImageUtil.getTempFileName());

				String path = info.getLocalPath();
				String scaledImage = ImageUtils.getScaledImage(application,
						path);
				if (scaledImage == null) {
					badCount++;
					scaledImage = path;

				}
				info.setCompressPath(scaledImage);
				// compressed is set only when scaling produced a different file. The finally block
				// of UpLoadTask uses the same path comparison so it never deletes the original
				// photo.
				if (!path.equals(scaledImage)) {
					info.setCompressed(true);
					Log.d("thp", info.getOriginalMd5() + "压缩成功");
				}

				info.setCompressedMd5(MD5.getFileMD5(scaledImage));
				// 计算一下图片尺寸
				info.setWidth(ImageUtil.getImageWidth(scaledImage));
				info.setHeight(ImageUtil.getImageHigh(scaledImage));
				info.setSize(FileUtils.getFileSizeK(scaledImage));
			} else {
				Log.d("thp", info.getOriginalMd5() + "已经压缩过");
			}

		}
		Log.d("thp", "所有压缩完成");
		// The wrapper Runnable runs directly on this thread; only the inner post goes through the
		// Handler. With two images that failed to scale, the toast shows the count 2.
		if (badCount > 0) {
			final int f = badCount;
			(new Runnable() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(application.getApplicationContext(),
									f + "张图片异常，移出上传", Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
			}).run();
		}
		// The list passed in is returned after being changed in place, so callers see the new ids,
		// paths and MD5 values on their own objects.
		return imgs;
	}

	/**
	 * 压缩单个图片
	 * 
	 * 
	 */
	private ImageInfo compressImage(ImageInfo imgs) {

		// Scales one image again and refreshes its compress path, MD5, size and dimensions,
		// leaving the name, id and compressed flag untouched. UpLoadTask calls it when the
		// compressed file is missing.
		String path = imgs.getLocalPath();

		String scaledImage = ImageUtils.getScaledImage(application, path);

		imgs.setCompressPath(scaledImage);
		imgs.setCompressedMd5(MD5.getFileMD5(scaledImage));
		// 计算一下图片尺寸
		imgs.setWidth(ImageUtil.getImageWidth(scaledImage));
		imgs.setHeight(ImageUtil.getImageHigh(scaledImage));
		imgs.setSize(FileUtils.getFileSizeK(scaledImage));

		Log.d("thp", "压缩完成");

		return imgs;
	}

	/**
	 * Multipart entity that reports the running total of bytes through its listener while the body
	 * is written.
	 */
	public static class CustomMultipartEntity extends MultipartEntity {

		public interface ProgressListener {
			void transferred(long num);
		}

		private final ProgressListener progressListener;

		public CustomMultipartEntity(final ProgressListener listener) {
			super();
			this.progressListener = listener;
		}

		public CustomMultipartEntity(final HttpMultipartMode mode,
				final ProgressListener listener) {
			super(mode);
			this.progressListener = listener;
		}

		public CustomMultipartEntity(HttpMultipartMode mode,
				final String boundary, final Charset charset,
				final ProgressListener listener) {
			super(mode, boundary, charset);
			this.progressListener = listener;
		}

		@Override
		public void writeTo(OutputStream outstream) throws IOException {
			// The stream is wrapped on each writeTo, so every write of the body starts a fresh
			// count at zero.
			super.writeTo(new CountingOutputStream(outstream, this.progressListener));
		}

		public static class CountingOutputStream extends FilterOutputStream {

			private final ProgressListener progressListener;
			private long bytesWritten;

			public CountingOutputStream(final OutputStream out,
					final ProgressListener listener) {
				super(out);
				this.progressListener = listener;
				this.bytesWritten = 0;
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// len is added after the delegate write returns, so the total counts only bytes
				// that were passed on. Writes of 4096 and then 1000 bytes report 4096 and then
				// 5096.
				out.write(b, off, len);
				this.bytesWritten += len;
				this.progressListener.transferred(this.bytesWritten);
			}

			@Override
			public void write(int b) throws IOException {
				// The single-byte path adds one per call, so mixing both write methods still gives
				// one consistent total.
				out.write(b);
				this.bytesWritten++;
				this.progressListener.transferred(this.bytesWritten);
			}
		}

	}
}
