/*
 * Tracks the shared documents and which one is current, and drives the attached document view from
 * remote callbacks and local actions. Most onDoc* callbacks hand their work to postPool, update
 * the docs list or mCurDoc, then post numbered messages through sendMessage and notify the
 * IDocCallBack. Outgoing page turns, annotations and image uploads go through getRoutine().
 * Annotations for the current document are stored in it but only trigger view messages once its
 * current page is prepared; annotations for other documents are only stored. A view must be
 * attached with setDocView or setDocViewGx for its handler to be passed to setHandler.
 */
package com.gensee.doc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;

import com.gensee.callback.IDocCallBack;
import com.gensee.common.GenseeConfig;
import com.gensee.pdu.AbsAnno;
import com.gensee.pdu.AnnoAction;
import com.gensee.pdu.AnnoCleaner;
import com.gensee.pdu.AnnoFPoint;
import com.gensee.pdu.AnnoFreepenEx;
import com.gensee.pdu.GSDocView;
import com.gensee.pdu.PduDoc;
import com.gensee.pdu.PduPage;
import com.gensee.room.AbsModule;
import com.gensee.routine.IRTEvent;
import com.gensee.routine.IRoutine;
import com.gensee.routine.UserInfo;
import com.gensee.taskret.AbsTaskRet;
import com.gensee.taskret.OnTaskRet;
import com.gensee.user.UserManager;
import com.gensee.utils.FileUtil;
import com.gensee.utils.GenseeLog;
import com.gensee.view.GSDocViewGx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class DocEventImpl extends AbsModule implements IRTEvent.IDocEvent, AnnoAction,
		IDocModule {
	private static final String TAG = "DocEventImpl";
	/**
	 * Counts openDoc(byte[]) calls whose data passed the length check, even if the routine later
	 * fails; release resets it and getPhotoCount reports it.
	 */
	private int mPhotoCount = 0;
	private GSDocView mDocView;
	private IDocCallBack mDocCallBack;
	/**
	 * Guarded by synchronizing on the list itself; mCurDoc normally refers to one of its entries.
	 */
	private List<PduDoc> docs;
	private PduDoc mCurDoc;
	/**
	 * Elapsed-realtime of the last successful join confirm, or 0 after a failed one; type-18
	 * annotations compare against it with TIMELONG.
	 */
	private long nJoinConfirmTime = 0;
	private static final int TIMELONG = 3000;
	/**
	 * Replaced with a random value on every join confirm; in this class it is only logged.
	 */
	private int annoTmpUserId;
	/**
	 * Wall-clock time of the previous annotation for the current document, used by onAnnoAdd to
	 * measure the gap between annotations.
	 */
	private long lastAnnoReceiveTime = 0;
	private GSDocViewGx mGlDocView;

	public DocEventImpl() {
		docs = new ArrayList<PduDoc>(0);
	}

	/**
	 * Sets the PduPage cache directory to an "rtsdk" folder under the app cache; release deletes
	 * whatever directory PduPage then reports.
	 */
	public static void initPageCachDir(final Context c) {
		PduPage.setFileDir(FileUtil.getCachDir(c, "rtsdk"));
	}

	/**
	 * The new view gets this object as its AnnoAction and its handler is passed to setHandler, and
	 * message 138 is sent with the current page if one exists. A previous, different view gets an
	 * empty message 145 on its own handler.
	 */
	public void setDocView(GSDocView docView) {
		GenseeLog.d(TAG, "setDocView docView = " + docView);
		final GSDocView preView = mDocView;
		mDocView = docView;
		if (null != mDocView) {
			setHandler(mDocView.getHandler());
			mDocView.setAnnoAction(this);

			if (null != mCurDoc) {
				PduPage p = mCurDoc.getCurPage();
				if (null != p) {
					sendMessage(138, p);
				}
			}
		} else {
			setHandler(null);
		}

		// The equals check means re-attaching the same view does not send it 145.
		if (null != preView && !preView.equals(mDocView)) {
			preView.getHandler().sendEmptyMessage(145);
		}
	}

	/**
	 * Mirrors setDocView for the GL view group; both setters pass their handler to the same
	 * setHandler.
	 */
	public void setDocViewGx(GSDocViewGx glDocViewGroup) {
		GenseeLog.d(TAG, "setDocViewGx docView = " + glDocViewGroup);
		final GSDocViewGx preView = mGlDocView;
		mGlDocView = glDocViewGroup;
		if (null != mGlDocView) {
			mGlDocView.setAnnoAction(this);
			GenseeLog.d(TAG, "setDocViewGx docHandler = " + mGlDocView.getHandler());
			setHandler(mGlDocView.getHandler());

			if (null != mCurDoc) {
				PduPage p = mCurDoc.getCurPage();
				if (null != p) {
					sendMessage(138, p);
				}
			}
		} else {
			setHandler(null);
		}

		if (null != preView && !preView.equals(mGlDocView)) {
			preView.getHandler().sendEmptyMessage(145);
		}
	}

	public void setDocCallbak(IDocCallBack docCallBack) {
		this.mDocCallBack = docCallBack;
	}

	@Override
	public List<PduDoc> getDocs() {
		return docs;
	}

	@Override
	public PduDoc getCurrentDoc() {
		return mCurDoc;
	}

	@Override
	public boolean isCurrentDoc(final PduDoc doc) {
		if (null == doc || null == mCurDoc)
			return false;

		return doc.getDocId() == mCurDoc.getDocId();
	}

	/**
	 * Returns null and leaves mCurDoc unchanged when index is at or past the end of the list.
	 */
	public PduDoc changeCurDoc(int index) {
		synchronized (docs) {
			if (index < docs.size()) {
				Object o = docs.get(index);
				if (o instanceof PduDoc) {
					mCurDoc = (PduDoc) o;
					return mCurDoc;
				}
			}
		}
		return null;
	}

	@Override
	public void gotoPage(PduPage page, boolean syn,final OnTaskRet taskRet) {
		IRoutine routine = getRoutine();
		if (null != page && null != routine) {
			sendMessage(138, page);
			routine.docGotoPage(page.getDocId(), page.getPageId(), syn,
					taskRet);
		} else {
			if(null != taskRet){
				taskRet.onTaskRet(false, 0, "switchPage");
			}
			GenseeLog.w(TAG, "gotoPage page = " + page + " routine = " + routine);
		}
	}

	@Override
	public void gotoAnimation(PduPage page, int nAniStep, boolean syn,final OnTaskRet taskRet) {
		IRoutine routine = getRoutine();
		if (null != page && null != routine) {
			routine.docGotoAnimation(page.getDocId(), page.getPageId(),
					nAniStep, syn, taskRet);
		} else {
			if(null != taskRet){
				taskRet.onTaskRet(false, 0, "gotoAnimation");
			}
		}
	}

	/**
	 * Checks mCurDoc first to avoid taking the lock, then scans the list; returns null for an
	 * unknown id.
	 */
	private PduDoc getDocById(int docId) {
		if (null != mCurDoc && mCurDoc.getDocId() == docId)
			return mCurDoc;

		synchronized (docs) {
			for (Object o : docs) {
				if (o instanceof PduDoc) {
					PduDoc doc = (PduDoc) o;
					if (null != doc && doc.getDocId() == docId)
						return doc;

				}
			}
		}
		return null;
	}

	/**
	 * For the current document, addAnno's flag picks the message: -1 sends nothing, 0 sends 136, 1
	 * sends 141. Freepen annotations are delayed 100 ms, and one arriving under 10 ms after the
	 * previous annotation first removes the pending 136. So arrivals at 0, 5 and 8 ms leave a
	 * single 136, due around 108 ms.
	 */
	private void onAnnoAdd(AbsAnno anno) {
		if (null == anno)
			return;

		if (null != mCurDoc && mCurDoc.getDocId() == anno.getDocId()) {
			long time = System.currentTimeMillis();
			long timeLag = time - lastAnnoReceiveTime;
			lastAnnoReceiveTime = time;

			// The annotation is stored before the prepared check, so it is already in the document
			// when the page becomes prepared.
			int nAnnoFlag = mCurDoc.addAnno(anno);
			if (!isCurPagePrepared())
				return;
			if (-1 != nAnnoFlag) {
				if (anno instanceof AnnoFreepenEx) {
					if (timeLag < 10) {// 丢弃密集画笔
						removeMessages(136);
					}
					sendMessageDelayed(136, anno, 100);
				} else {
					if (0 == nAnnoFlag)
						sendMessage(136, anno);
					else if (1 == nAnnoFlag)
						sendMessage(141, anno);
				}
			}
		} else {
			PduDoc doc = getDocById(anno.getDocId());
			if (null != doc)
				doc.addAnno(anno);
		}
	}

	/**
	 * A cleaner for the current document sends 144 only if delAnno reports a change and the
	 * current page is prepared.
	 */
	private void onClean(AbsAnno cleaner) {
		if (null == cleaner)
			return;

		if (null != mCurDoc && mCurDoc.getDocId() == cleaner.getDocId()) {
			if (mCurDoc.delAnno(cleaner)) {
				if (!isCurPagePrepared())
					return;
				sendMessage(144, null);
			}
		} else {
			PduDoc doc = getDocById(cleaner.getDocId());
			if (null != doc)
				doc.delAnno(cleaner);
		}
	}

	private void onPoint(final AbsAnno p) {
		if (null == p)
			return;
		GenseeLog.d(TAG, "onPoint p = " + p);
		if (null != mCurDoc && mCurDoc.getDocId() == p.getDocId()) {
			if (mCurDoc.changePoint(p)) {
				if (!isCurPagePrepared())
					return;

				// Removing any pending 135 first keeps at most one pointer redraw queued.
				removeMessages(135);
				sendMessage(135, null);
			}
		} else {
			PduDoc doc = getDocById(p.getDocId());
			if (null != doc)
				doc.changePoint(p);
		}
	}

	/**
	 * Source of temporary ids for freepen strokes with step type 1; starts at 1000 and is
	 * incremented before use, so the first id is 1001.
	 */
	private volatile long annoTmpId = 1000;

	/**
	 * Stamps the current document id and, if known, the local user id on the annotation. Returns
	 * the routine's result, or false when there is no current document or routine.
	 */
	public boolean sendAnno(final AbsAnno anno, final OnTaskRet taskRet) {
		IRoutine routine = getRoutine();
		if (null != mCurDoc && null != routine) {
			anno.setDocId(mCurDoc.getDocId());
			final UserInfo self = UserManager.getIns().getMyUserInfo();
			if (null != self)
				anno.setOwner(self.getId());

			AbsAnno newAnnoFreepenEx = anno;
			// For step type 1, the caller's annotation gets a fresh temporary id and a copy with
			// the same fields is sent. Its points are passed as an Arrays.asList view of the
			// original array.
			if (anno instanceof AnnoFreepenEx) {
				AnnoFreepenEx annoFreepenEx = (AnnoFreepenEx) anno;
				if (1 == annoFreepenEx.getStepType()) {// 分配临时id，发送副本
					annoTmpId += 1;
					if (annoTmpId >= Long.MAX_VALUE)
						annoTmpId = 1000;
					anno.setId(annoTmpId);
					GenseeLog.d(TAG, "sendAnno copy anno = " + anno);

					newAnnoFreepenEx = new AnnoFreepenEx();
					newAnnoFreepenEx.setType(anno.getType());
					newAnnoFreepenEx.setId(anno.getId());
					newAnnoFreepenEx.setDocId(anno.getDocId());
					newAnnoFreepenEx.setPageId(anno.getPageId());
					newAnnoFreepenEx.setOwner(anno.getOwner());
					((AnnoFreepenEx) newAnnoFreepenEx)
							.setColor(((AnnoFreepenEx) anno).getColor());
					AnnoFPoint[] points = ((AnnoFreepenEx) anno).getPoints();
					((AnnoFreepenEx) newAnnoFreepenEx).setPoints(Arrays
							.asList(points));
					((AnnoFreepenEx) newAnnoFreepenEx)
							.setHighLight(((AnnoFreepenEx) anno).isHighLight());
					((AnnoFreepenEx) newAnnoFreepenEx)
							.setLinesize(((AnnoFreepenEx) anno).getLinesize());
					((AnnoFreepenEx) newAnnoFreepenEx)
							.setStepType(((AnnoFreepenEx) anno).getStepType());
				}
			}

			final AbsAnno sendAnno = newAnnoFreepenEx;
			boolean ret = routine.docAddAnnotation(sendAnno.getDocId(),
					sendAnno.getPageId(), sendAnno, new OnTaskRet() {

						@Override
						public void onTaskRet(boolean ret, int id, String desc) {
							if (sendAnno instanceof AnnoFreepenEx) {
								if (((AnnoFreepenEx) sendAnno).getStepType() == 1) {
									// The caller's annotation is given the id the sent copy holds
									// when the routine reports back.
									anno.setId(sendAnno.getId());
								}
							}
							if (null != taskRet) {
								taskRet.onTaskRet(ret, id, desc);
							}
						}
					});
			return ret;
		}

		return false;
	}

	/**
	 * Uses the current document's id with the annotation's page id; isAll removes every annotation
	 * on that page. No completion callback is passed.
	 */
	public boolean deleteAnno(final AbsAnno anno, boolean isAll) {
		IRoutine routine = getRoutine();
		if (null != mCurDoc && null != routine) {
			int docId = mCurDoc.getDocId();
			int pageId = anno.getPageId();
			boolean ret = false;
			GenseeLog.d(TAG, "deleteAnno " + anno.toString());
			if (isAll) {
				ret = routine.docRemoveAllAnnotation(docId, pageId, null);

			} else {
				ret = routine.docRemoveAnnotation(docId, pageId, anno, null);
			}
			return ret;
		}

		return false;
	}

	/**
	 * contains relies on PduDoc.equals, so an equal document already in the list is not added
	 * twice.
	 */
	private void onDocOrLodAdd(PduDoc o) {
		synchronized (docs) {
			if (!docs.contains(o))
				docs.add(o);
		}
	}

	/**
	 * onDocClosed passes a new PduDoc(docId), so whether an entry is found depends on how
	 * PduDoc.equals compares.
	 */
	private void onDocOrLodRemove(Object o) {
		synchronized (docs) {
			int index = docs.indexOf(o);
			if (index != -1)
				docs.remove(index);
		}
	}

	@Override
	public boolean docNewWhiteboard(String name, boolean createOnce,final OnTaskRet taskRet) {
		return getRoutine().docNewWhiteboard(name, createOnce, taskRet);
	}

	@Override
	public boolean docClose(int docId, boolean bDelOnServer,final OnTaskRet taskRet) {
		return getRoutine().docClose(docId, bDelOnServer, taskRet);
	}

	/**
	 * Images over 512000 pixels are scaled keeping their aspect ratio: 1600x1200 gives s =
	 * sqrt(512000/1920000), about 0.516, so about 826x620. The bitmap is then JPEG-encoded at
	 * quality 100. If scaling throws, the original is used. Only the scaled copy is recycled here;
	 * the caller's bitmap is left alone.
	 */
	@Override
	public void openDoc(String name, Bitmap bitmap) {
		if (null == bitmap || bitmap.isRecycled())
			return;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		Bitmap tmp = null;
		if (w * h > 512000) {
			try {
				float s = (float) Math.sqrt(512000.0 / ((double) w * h));
				Matrix m = new Matrix();
				m.setScale(s, s);
				tmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, false);
				bitmap = tmp;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
			try {
				stream.flush();
				byte[] arr = stream.toByteArray();
				openDoc(name, arr, bitmap.getWidth(), bitmap.getHeight());
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (null != stream) {
					try {
						stream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (null != tmp)
			tmp.recycle();
	}

	@Override
	public void openDoc(String name, final byte[] data, final int w, final int h) {
		GenseeLog.d(TAG, "openDoc data len = " + (null == data ? 0: data.length));
		if (null == data || data.length <= 0)
			return;

		mPhotoCount++;
		getRoutine().docOpen(name, 5, new AbsTaskRet() {
			@Override
			public void onTaskRet(Object o, String desc) {
				if (o instanceof PduDoc) {
					final PduDoc newDoc = (PduDoc) o;
					if (null != mDocCallBack) {
						mDocCallBack.onDocOpened(newDoc);
					}

					getRoutine().docTranslateBegin(newDoc.getDocId(),
							new OnTaskRet() {

						@Override
						public void onTaskRet(boolean ret, int id, String desc) {
							if (null != mDocCallBack) {
								mDocCallBack.onDocUploadStatus(newDoc.getDocId(), 1);
							}
							getRoutine().docTranslataData(newDoc.getDocId(), 0,
									w, h, 0, "1", "", "", "", data,
									new OnTaskRet() {

										@Override
										public void onTaskRet(boolean ret,
												int id, String desc) {
											if (null != mDocCallBack) {
												mDocCallBack.onDocUploadStatus(newDoc.getDocId(), 2);
											}
											GenseeLog.d(TAG,"docTranslataData ret = "+ ret + " data len = "+ data.length, " width = "+ w+ " height = "+ h);
											getRoutine().docTranslateEnd(
													newDoc.getDocId(), ret,
													new OnTaskRet() {

														@Override
														public void onTaskRet(
																boolean ret,
																int id,
																String desc) {
															if (null != mDocCallBack) {
									mDocCallBack.onDocUploadStatus(newDoc.getDocId(), 3);
							}
															GenseeLog.d(TAG,"docTranslateEnd ret = " + ret);
														}
													});
										}
									});

						}
					});
				}
			}
		});
	}

	/**
	 * Dereferences mCurDoc, so callers check it is non-null first.
	 */
	private boolean isCurPagePrepared() {
		PduPage page = mCurDoc.getCurPage();
		return (null != page) && page.isPrepare();
	}

	@Override
	public void onDocJoinConfirm(final boolean bRet) {
		postPool(new Runnable() {

			@Override
			public void run() {
				if (null != mDocCallBack) {
					mDocCallBack.onDocJoinConfirm(bRet);
				}

			}
		});

		annoTmpUserId = new Random().nextInt();
		if(bRet) {
			nJoinConfirmTime = SystemClock.elapsedRealtime();
		} else {
			nJoinConfirmTime = 0;
		}
		GenseeLog.d(TAG, "onDocJoinConfirm bRet = " + bRet+ " annoTmpUserId = "+ annoTmpUserId);
	}

	@Override
	public void onDocOpened(final PduDoc doc) {
		postPool(new Runnable() {

			@Override
			public void run() {
				GenseeLog.d(TAG, "onDocOpened docId = " + doc.getDocId()+ " docName = " + doc.getDocName());
				onDocOrLodAdd(doc);
				if (null != mDocCallBack) {
					mDocCallBack.onDocOpened(doc);
				}
			}
		});
	}

	@Override
	public void onDocClosed(final int docId) {
		postPool(new Runnable() {

			@Override
			public void run() {
				GenseeLog.d(TAG, "onDocClosed docId = " + docId);
				if (null != mCurDoc && mCurDoc.getDocId() == docId) {
					sendMessage(146, docId);
					mCurDoc = null;
				}
				onDocOrLodRemove(new PduDoc(docId));
				if (null != mDocCallBack) {
					mDocCallBack.onDocClosed(docId);
				}
			}
		});

	}

	@Override
	public void onDocGotoPage(final int docId, final int pageId,
							  final int aniStep) {
		postPool(new Runnable() {

			@Override
			public void run() {
				runDocGotoPage(docId, pageId, aniStep);
			}
		});
	}

	/**
	 * If the current document already shows pageId, only the animation step changes and 142 is
	 * sent, with no callback. Otherwise the document switches page via onCmd and becomes current,
	 * and the callback gets the page change and image size. Message 138 is sent only when the page
	 * is prepared. An unknown docId is ignored.
	 */
	private void runDocGotoPage(final int docId, final int pageId,
								final int aniStep) {
		GenseeLog.d(TAG, "onDocGotoPage docId = " + docId + " pageId = "+ pageId + " aniStep = " + aniStep);
		PduDoc curDoc = getCurrentDoc();
		// 先处理页相同 动画不同的情况
		if (null != curDoc && docId == curDoc.getDocId()) {
			PduPage curPage = curDoc.getCurPage();
			if (null != curPage && curPage.getPageId() == pageId) {
				curPage.setAniStep(aniStep);
				sendMessage(142, curPage);
				return;
			}
		}

		PduDoc doc = getDocById(docId);
		if (null != doc) {
			final PduPage p = doc.onCmd(pageId, aniStep);
			mCurDoc = doc;
			if (null != mDocCallBack) {
				mDocCallBack.onDocGotoPage(docId, pageId, aniStep);
				if (null != p) {
					mDocCallBack.onDocPageSize(p.getImgWidth(), p.getImgHeight());
				}
			}

			// isCurPagePrepared reads mCurDoc, which was just set, so it checks the new document's
			// current page.
			if (isCurPagePrepared())
				sendMessage(138, p);
		}
	}

	@Override
	public void onDocGotoAnimation(final int docId, final int pageId,
								   final int step) {
		GenseeLog.d(TAG, "onDocGotoAnimation docId = " + docId + " pageId = " + pageId + " step = "+ step);
		postPool(new Runnable() {

			@Override
			public void run() {
				PduPage curPage = null;
				if (null != mCurDoc) {
					curPage = mCurDoc.getCurPage();
				}
				if (null != curPage && curPage.getPageId() == pageId) {
					curPage.setAniStep(step);
					sendMessage(142, curPage);
				}
			}
		});
	}

	@Override
	public void onDocSavedOnServer(final int docId, final boolean bRet, final boolean savedByMyself) {
		GenseeLog.d(TAG, "onDocSavedOnServer docId = " + docId + " bRet = "
				+ bRet);

		postPool(new Runnable() {

			@Override
			public void run() {
				PduDoc doc = null;
				if (null != mCurDoc && mCurDoc.getDocId() == docId)
					doc = mCurDoc;
				else
					doc = getDocById(docId);

				if (null != doc) {
					doc.setSavedOnServer((byte) (bRet ? 1 : 0));
				}

				if (null != mDocCallBack) {
					mDocCallBack.onDocSavedOnServer(docId, bRet, savedByMyself);
				}
			}
		});

	}

	@Override
	public void onDocPageReady(final int docId, final PduPage page,
							   final byte[] data) {
		if (null == page)
			return;

		GenseeLog.d(TAG, "onDocPageReady docId = " + docId + " pageId = "
				+ page.getPageId() + " data len = " + data.length);

		postPool(new Runnable() {

			@Override
			public void run() {
				page.setDocId(docId);
				PduDoc doc = null;
				boolean isShowing = false;
				PduPage p = null;
				if (null != mCurDoc && mCurDoc.getDocId() == docId) {
					doc = mCurDoc;
					p = mCurDoc.getCurPage();
					if (null != p && p.getPageId() == page.getPageId())
						isShowing = true;
				} else
					doc = getDocById(docId);

				// For a document that is not current, p is still null here, so addPage is tried on
				// every arrival; for the current document it is tried only when it has no current
				// page.
				if (null != doc && null == p) {
					if (doc.addPage(page))
						p = page;
				}

				if (null != doc) {
					if (GenseeConfig.isDocDataPng) {
						doc.onContent(page.getPageId(), data, isShowing);
					} else {
						doc.onGlContent(page.getPageId(), data, isShowing);
					}
					if (isShowing) {
						sendMessage(140, p);
					}
				}

				if (null != mDocCallBack) {
					mDocCallBack.onDocPageReady(docId, page, data);
				}
			}
		});

	}

	@Override
	public void onDocReceiveAnno(final int docId, final int pageId,
								 final AbsAnno anno) {
		postPool(new Runnable() {

			@Override
			public void run() {
				switch (anno.getType()) {
					case 1:
					case 9:
					case 17:
						onPoint(anno);
						break;
					case 2:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 19:
					case 20:
					case 21:
						onAnnoAdd(anno);
						break;
					case 3:
					case 23:
						onClean(anno);
						break;
					case 16:
						onAnnoAdd(anno);
						break;
					case 18:
						long nCurTime = SystemClock.elapsedRealtime();
						// Example: joined at elapsed 10000, a pen arriving at 12000 (gap 2000) is
						// added whole, one at 14000 is replayed. After a failed join the time is
						// 0, so the gap is large and pens are replayed.
						if(nCurTime - nJoinConfirmTime > TIMELONG) {
							onFreePenF((AnnoFreepenEx)anno);
						} else {
							AnnoFreepenEx tmpPen = AnnoFreepenEx.create((AnnoFreepenEx)anno);
							tmpPen.appendPoints(((AnnoFreepenEx) anno).getPoints());
							tmpPen.setStepType(((AnnoFreepenEx) anno).getStepType());
							onAnnoAdd(tmpPen);
						}
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	public void onDocRemoveAnno(final int docId, final int pageId,
								final long llAnnoId) {
		GenseeLog.d(TAG, "onDocRemoveAnno docId = " + docId + " pageId = "
				+ pageId + " llAnnoId = " + llAnnoId);
		postPool(new Runnable() {

			@Override
			public void run() {
				AnnoCleaner cleaner = new AnnoCleaner();
				cleaner.setDocId(docId);
				cleaner.setPageId(pageId);
				cleaner.setRemovedId(llAnnoId);
				onClean(cleaner);
			}
		});
	}

	/**
	 * Splits the pen into one-point pens and relabels step types so the pieces form one stroke:
	 * original 1 gives 1 then 2s, original 2 gives all 2, original 3 gives 2s then 3, and any
	 * other gives 1, 2s, 3. A single point with another step type gets 3, because the last-point
	 * test comes first. The pause is delay/size clamped to 1..100 ms: delay 600 over 4 points
	 * gives 150, so 100 ms each.
	 */
	private void onFreePenF(final AnnoFreepenEx anno){
		postPool(new Runnable() {

			@Override
			public void run() {
				List<AnnoFPoint> list = anno.getPointList();
				int size = list.size();
				if(size > 0) {
					int count = 0;
					int delay = anno.getDelay();
					int pTime = delay / size;
					AnnoFreepenEx tmpPen = null;
					int oldstepType = anno.getStepType();
					for (AnnoFPoint p: list) {
						tmpPen = AnnoFreepenEx.create(anno);
						tmpPen.appendPoints(new AnnoFPoint[] {p});
						int step = 0;
						switch (oldstepType) {
						case 1:
							if(count == 0)
								step = 1;
							else
								step = 2;
							break;
						case 2:
							step = 2;
							break;
						case 3:
							if(count == size - 1)
								step = 3;
							else
								step = 2;
							break;
						default:
							if(count == size - 1)
								step = 3;
							else if(count == 0)
								step = 1;
							else
								step = 2;
							break;
						}
						tmpPen.setStepType(step);
						count++;
						// Each piece goes through onAnnoAdd, so its freepen redraw delay and burst
						// handling apply to every point.
						onAnnoAdd(tmpPen);
						if(pTime > 100) {
							pTime = 100;
						} else if(pTime <=0){
							pTime = 1;
						}
						try {
							// The sleep blocks the pool thread running this loop, including after
							// the last point.
							if(pTime > 0)
								Thread.sleep(pTime);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	@Override
	protected String onGetLogTag() {
		return TAG;
	}

	/**
	 * 清空data数据(docs,mCurDoc)
	 */
	public void cleanData() {
		// Each document is cleaned with a flag that is true only for the current one; the list and
		// mCurDoc are then cleared under the lock.
		synchronized (docs) {
			for (PduDoc doc : docs) {
				if(null != doc)
					// 清理是当前页的doc数据，释放内存
					doc.clean(doc.equals(mCurDoc));
			}
			mCurDoc = null;
			docs.clear();
		}
	}

	@Override
	public void synCurrentDoc() {
		if (UserManager.getIns().isHost()
				|| UserManager.getIns().isPanlist()) {
			if (null != mCurDoc) {
				PduPage page = mCurDoc.getCurPage();
				if (null != page) {
					getRoutine().docGotoPage(mCurDoc.getDocId(),
							page.getPageId(), true, null);
				}
			}
		}
	}

	@Override
	public int getPhotoCount() {
		return mPhotoCount;
	}

	@Override
	public void release() {
		mPhotoCount = 0;
		mDocView = null;
		mGlDocView = null;
		setHandler(null);
		String filePath = PduPage.getFileDir();
		if (null != filePath)
			FileUtil.deleteFile(new File(filePath));
	}

	@Override
	public boolean docRemoteOpen(final String filePath, final String fileName,
								 final OnTaskRet taskRet) {
		GenseeLog.d(TAG, "docRemoteOpen path = " + filePath + " fileName " + fileName);
		if (null == filePath || "".equals(filePath) || null == fileName || "".equals(fileName)) {
			GenseeLog.e(TAG, "docRemoteOpen Error path = " + filePath
					+ " desc " + fileName);
			return false;
		}

		File f = new File(filePath);
		if (null == f || !f.isFile() || !f.exists()) {
			GenseeLog.e(TAG, "docRemoteOpen Error path = " + filePath
					+ " is not a file or not exist");
			return false;
		}

		return getRoutine().docRemoteOpen(filePath, fileName, taskRet);
	}

	@Override
	public void onDocRename(int docId, String name) {
		GenseeLog.d(TAG, "onDocRename name = " + name);
		if (null != mDocCallBack) {
			mDocCallBack.onDocRename(docId, name);
		}
	}

	@Override
	public void onPageChanged(int docId, int pageId, int newDocId, int newPageId) {
		GenseeLog.d(TAG, "onPageChanged docId = " + docId+ " pageId = " + pageId + " newDocId = "+ newDocId + " newPageId = " + newPageId);
	}
}
