/*
 * Publishes a note: attachment files are uploaded one at a time, then the note is submitted. Each
 * upload is recorded so that an interrupted publish can resume where it stopped. Draft file rows
 * are created from the note on the first run and read back on later runs. A persisted upload
 * counter gives the first file still to send. Progress is reported as one percentage over the
 * total bytes of all files, including files already sent. Once the note is published, local audio,
 * video and temporary image files are moved, copied or deleted, and the draft rows are cleared.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.dao.CommentDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.NoteDraftFileDao;
import com.torlaren.minhang.yuan.entity.Comment;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.NoteDraftFile;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.system.AudioManager;
import com.torlaren.minhang.yuan.system.ImageManager;
import com.torlaren.minhang.yuan.system.VideoManager;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.util.FileUtil;
import com.torlaren.minhang.yuan.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishTask extends AbstractTask {

	public static final int MAX_IMAGE_COUNT = 9;

	private Note mNote;
	private List<JSONObject> mUpFiles;
	/**
	 * Count of files already uploaded, in `mLocalFiles` order; saved to the note after each upload
	 * so a later run skips them.
	 */
	private int mUpFileIndex;

	/**
	 * Keys are `fileIndex` written as a decimal string, and values are byte lengths read from
	 * disk.
	 */
	private Map<String, Long> mFileSizeOffsetMap = new HashMap<String, Long>();//根据文件index获得大小
	/**
	 * Bytes finished so far; together with `mTotalFileSize` it gives the overall percentage.
	 */
	private long mUploadedSize;
	private long mTotalFileSize;

	private List<NoteDraftFile> mLocalFiles;
	/**
	 * Either all of `mLocalFiles` or the part from `mUpFileIndex` on.
	 */
	private List<NoteDraftFile> mToBeUploaded;

	public PublishTask(Note note) {
		mNote = note;
		mUpFileIndex = 0;
		if (mNote.upFileIndex != null) {
			// The note keeps the counter as text; a non-numeric value throws
			// `NumberFormatException` here.
			mUpFileIndex = Integer.parseInt(mNote.upFileIndex);
		}
	}

	@Override
	public void execute() throws Exception {
		broadcastProgress(0);
		try {
			SubmitNoteProtocol protocol = null;
			// noteType 1、18 不需要上传附件，直接发表
			if (mNote.noteType == 1 || mNote.noteType == 18) {
				protocol = SubmitNoteProtocol.publish(mNote);
				protocol.execute();
				broadcastProgress(100);
			} else {
				// Stored draft rows mean an earlier attempt already built the list, so only the
				// sizes are re-read.
				mLocalFiles = NoteDraftFileDao.getNoteDraftFiles(mNote.id);

				if(mLocalFiles!=null && mLocalFiles.size()>0){
					buildFileSizeMap();
				}else{
					mLocalFiles= buildLocalFileList();
				}

				// Resumes only when the counter is inside the list; with sizes 100, 200 and 700
				// and an index of 2, `mUploadedSize` becomes 300, so progress starts at 30 out of
				// 1000 bytes. An index of 0, or one at or past the end, sends every file from 0
				// bytes.
				if (mUpFileIndex != 0 && mUpFileIndex < mLocalFiles.size()) {

					/**
					 * 以下是计算UPFILEINDEX后的文件和进度
					 */
					mToBeUploaded = new ArrayList<NoteDraftFile>();
					for (int i = 0; i < mUpFileIndex; i++) {
						mUploadedSize += mFileSizeOffsetMap.get(String.valueOf(mLocalFiles.get(i).fileIndex));
					}
					for (int i = mUpFileIndex; i < mLocalFiles.size(); i++) {
						NoteDraftFile tempFile = mLocalFiles.get(i);
						mToBeUploaded.add(tempFile);
					}
					broadcastProgress((int)(mUploadedSize*100/mTotalFileSize));
				} else {
					mToBeUploaded = mLocalFiles;
					mUploadedSize=0;
				}

						int fileCount = mToBeUploaded.size();
						// The listener is created before each upload so that it captures the
						// current `mUploadedSize` as its start offset.
						for (int index = 0; index != fileCount; ++index) {
							NoteDraftFile file = mToBeUploaded.get(index);
							checkCancel();
							FileUploadingProgressListener listener = new FileUploadingProgressListener(Integer.toString(file.fileIndex));
							FileUploadTask task = null;
							// Files of type 97 come from the note's voice path and pass `len` plus
							// zero limits; other files pass their picture size and a byte limit of
							// 52428800, or 512000 for type 105.
							if(file.fileType == 97) {
								task = new FileUploadTask(file.fileType, file.filePath, file.len, 0, listener,0);
							}else{
								long SizeLimit=52428800L;
								if(file.fileType==105){
									SizeLimit=512000L;
								}
								task = new FileUploadTask(file.fileType, file.filePath, file.picWidth, file.picHeight, listener,SizeLimit);
							}

							try {
								task.execute();
							} catch (HztException e) {
								// A 409 skips the file: no result is stored, and neither the
								// progress nor the counter moves.
								if (e.getCode() != HztException.HTTP_STATUS_409) {
									throw e;
								}
								continue;
							}
							// The server's reply is saved on the draft row;
							// `updateNoteAttachments` later builds the note's attachment list from
							// it.
							JSONObject obj = task.getResultObj();
							if (obj != null) {
								file.upResult = obj.toString();
								NoteDraftFileDao.insertNoteDraftFile(file);
							}
							mUploadedSize += mFileSizeOffsetMap.get(Integer.toString(file.fileIndex));
							mUpFileIndex += 1;
							// The counter is saved after each file, so a crash loses at most the
							// upload in progress.
							NoteDao.updateUpFileIndex(mNote.id, mUpFileIndex);
						}

						checkCancel();

						// Attachments must be written to the note before it is submitted.
						updateNoteAttachments();
						protocol = SubmitNoteProtocol.publish(mNote);
						protocol.execute();
						broadcastProgress(100);

						VideoManager vm = VideoManager.getInstance();
						AudioManager am = AudioManager.getInstance();
						// The published note is read back from local storage to get the keys for
						// moving media files.
						String noteId = protocol.getPublishedNoteId();
						Note remoteNote = NoteDao.getNoteByID(noteId);
						try {
							for (NoteDraftFile file : mLocalFiles) {
								switch (file.fileType) {
									// The audio key is the note text or, if that is empty, the
									// text of its first comment; the file is renamed to the
									// `AudioManager` path for that key and deleted if the rename
									// fails.
									case 97: {
										if (remoteNote != null) {
											String key = null;
											if (remoteNote.text.length() <= 0) {
												List<Comment> comments = CommentDao
														.getCommentsByNoteID(noteId);
												if (comments.size() > 0) {
													Comment comment = comments.get(0);
													if (comment != null) {
														key = comment.text;
													}
												}
											} else {
												key = remoteNote.text;
											}

											if (key != null) {
												String newPath = am.getFilePath(key);
												File f = new File(file.filePath);
												if (!f.renameTo(new File(newPath))) {
													f.delete();
												}
											} else {
												FileUtil.deleteFileSilently(file.filePath);
											}
										} else {
											FileUtil.deleteFileSilently(file.filePath);
										}
										break;
									}

									// Image files are only deleted when they sit under
									// `ImageManager`'s temp directory; other images stay in place.
									case 105: {
										if (file.filePath.contains(ImageManager
												.getTempDirectory())) {
											FileUtil.deleteFileSilently(file.filePath);
										}
										break;
									}
									// The video key is the URL of the published note's first
									// image.
									case 118: {
										if (remoteNote != null
												&& remoteNote.images != null
												&& remoteNote.images.size() > 0) {
											String key = remoteNote.images.get(0).url;
											String newPath = vm.getFilePath(key);
											File f = new File(file.filePath);
											if (file.filePath != null) {
												// Paths with a `.Hzt` plus lowercase-letters
												// directory segment are moved by renaming, with the
												// file deleted if that fails; other paths are copied
												// with `FileUtil.copyFile`, so the file at that path
												// stays.
												if (file.filePath
														.matches(".*/.Hzt[a-z]+/.*")) {
													if (!f.renameTo(new File(newPath))) {
														FileUtil.deleteFileSilently(
																file
																		.filePath);
													}
												} else {
													FileUtil.copyFile(newPath,
															file.filePath);
												}
											}
										} else {
											FileUtil.deleteFileSilently(file.filePath);
										}

										break;
									}
								}
							}
						} catch (SecurityException e) {

						}

						// A `SecurityException` from the file moves above ends that loop but not
						// the task, so the draft rows are still cleared.
						NoteDraftFileDao.clearNoteDraftFiles(mNote.id);
						// 101 is sent after cleanup, separate from the 100 sent once the note is
						// submitted.
						broadcastProgress(101);


		   }

		} catch (Exception e) {
			throw e;
		}catch (OutOfMemoryError e) {
			throw new HztException(HztException.OUT_OF_MEMORY_ERROR,e);
		}
	}

	/**
	 * Used on resume: only sizes are rebuilt, because the draft rows already exist.
	 */
	private void buildFileSizeMap(){

		if(mLocalFiles!=null && mLocalFiles.size()>0){
			mFileSizeOffsetMap.clear();
			mTotalFileSize=0;
			for(NoteDraftFile file: mLocalFiles){
				long len=new File(file.filePath).length();
				mFileSizeOffsetMap.put(String.valueOf(file.fileIndex),len);
				mTotalFileSize+=len;
			}
		}

	}

	/**
	 * Builds the draft rows, with indices counting up from 0: the voice file first, then either
	 * one video (note type 10) or up to nine images. Each row is stored at once so that a retry
	 * finds it.
	 */
	private List<NoteDraftFile> buildLocalFileList(){
		List<NoteDraftFile> list = new ArrayList<NoteDraftFile>();
		int fileIndex = 0;
		mFileSizeOffsetMap.clear();
		mTotalFileSize=0;


		if (mNote.voicePath != null && mNote.voicePath.length() > 0) {
			NoteDraftFile file = new NoteDraftFile();
			file.noteId = mNote.id;
			file.fileType = 97;
			file.fileIndex = fileIndex++;
			file.filePath = mNote.voicePath;
			file.len = mNote.len;
			NoteDraftFileDao.insertNoteDraftFile(file);
			list.add(file);
			long len=new File(mNote.voicePath).length();
			mFileSizeOffsetMap.put(Integer.toString(file.fileIndex),len);
			mTotalFileSize+=len;
		}

		// Type 10 rejects a null image list or more than one entry, and uses the first entry as
		// the video.
		if(mNote.noteType == 10) {
			if(mNote.images == null || mNote.images.size() > 1) {
				throw new HztException(HztException.BAD_PROTOCOL_PARAM, "Multiple videos");
			}
			NoteDraftFile file = new NoteDraftFile();
			file.noteId = mNote.id;
			file.fileType = 118;
			file.fileIndex = fileIndex++;
			file.filePath = mNote.images.get(0).url;
			file.picWidth = mNote.images.get(0).picWidth;
			file.picHeight = mNote.images.get(0).picHeight;
			NoteDraftFileDao.insertNoteDraftFile(file);
			list.add(file);
			long len=new File(file.filePath).length();
			mFileSizeOffsetMap.put(Integer.toString(file.fileIndex), len);
			mTotalFileSize+=len;
		}
		else if(mNote.images != null) {
			// From 1 to `MAX_IMAGE_COUNT` images each become a type 105 row.
			if (mNote.images.size() > 0 && mNote.images.size() <= MAX_IMAGE_COUNT) {
				for (ImageUtil.Image image : mNote.images) {
					NoteDraftFile file = new NoteDraftFile();
					file.noteId = mNote.id;
					file.fileType = 105;
					file.fileIndex = fileIndex++;
					file.filePath = image.url;
					file.picWidth = image.picWidth;
					file.picHeight = image.picHeight;
					NoteDraftFileDao.insertNoteDraftFile(file);
					list.add(file);

					long len=new File(file.filePath).length();
					mFileSizeOffsetMap.put(Integer.toString(file.fileIndex),len);
					mTotalFileSize+=len;
				}
			} else {
				// Zero images is only an error for note type 2; other types then publish with no
				// image rows.
				if ((mNote.noteType == 2 && mNote.images.size() == 0)
						|| mNote.images.size() > MAX_IMAGE_COUNT) {
					throw new HztException(HztException.BAD_PROTOCOL_PARAM, "No image file. or More than 10 files.");
				}
			}
		}
		return list;
	}

	/**
	 * Rows whose stored result cannot be parsed as JSON are left out after the stack trace is
	 * printed.
	 */
	private void updateNoteAttachments() {
		JSONArray jsonArray = new JSONArray();
		for(NoteDraftFile file : mLocalFiles) {
			try {
				JSONObject jsonObject = new JSONObject(file.upResult);
				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		String attachments = jsonArray.toString();
		mNote.attachments = attachments;
		NoteDao.updateAttachments(mNote.id, attachments);
	}
	/**
	 * Turns one file's percentage into the overall percentage. For example, an offset of 300, a
	 * file size of 200 and 50% give 400 bytes; out of 1000 bytes that reports 40.
	 */
	private class FileUploadingProgressListener implements AbstractProtocol.ProgressListener {


		private long lastUpdated = 0;

		private long startOffset;
		private long totalSize;

		public FileUploadingProgressListener(String upFileIndex) {
			totalSize = mFileSizeOffsetMap.get(upFileIndex);
			startOffset = mUploadedSize;
		}

		@Override
		public void onProgressChanged(int percent) {

			long current = System.currentTimeMillis();
			// Progress is sent at most once every 100 ms; updates in between are dropped.
			if( current - lastUpdated > 100 ) {

				long curSize = startOffset + totalSize*percent/100;
				int curPercent = (int) (curSize*100/mTotalFileSize);
				broadcastProgress(curPercent);

				lastUpdated = current;

			}
		}

	}

}
