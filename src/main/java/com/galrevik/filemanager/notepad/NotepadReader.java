/*
 * Loads the whole file into memory with onLoad and decodes it into one string with decode.
 * paginate then records the page boundaries in mPageStarts, and the window (mFirstPage plus
 * getPages() pages) is cut from that string on demand. pageUp and pageDown shift both the window
 * and the height array together, so index i of mPageHeights always belongs to window page i.
 * saveEdit splices the edited window back into the full text, re-encodes and writes it, and then
 * rebuilds the pages. Because decode always resets the window to page 0, callers that change the
 * encoding start reading again from the top.
 */
package com.galrevik.filemanager.notepad;

import android.content.Context;
import android.util.Log;

import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a text file for the notepad and hands it out in pages. The file is decoded once with the
 * chosen or detected encoding and cut into pages of about PAGE_CHARS characters, each ending at a
 * line break where there is one. A window of up to WINDOW_PAGES consecutive pages is shown at a
 * time; pageUp and pageDown slide it one page towards the end or the start of the file.
 * <p>
 * The reader also keeps the drawn height of each page of the window, which the activity reports
 * after drawing, so that it can keep the reading position when the window slides.
 */
public class NotepadReader {
	private static final String TAG = "NotepadReader";

	/** Characters of one page at most. */
	private static final int PAGE_CHARS = 8 * 1024;
	/** Pages shown together. */
	private static final int WINDOW_PAGES = 3;

	private static final String ENCODE_UTF8 = "UTF-8";
	private static final String ENCODE_GBK = "GBK";
	/** UTF-16 that tells its byte order by a byte order mark. */
	private static final String ENCODE_UNICODE = "Unicode";
	private static final String ENCODE_UTF16BE = "UTF-16BE";

	/**
	 * With UTF-8 or UTF-16BE a leading mark survives decoding as the first character U+FEFF, which
	 * decode strips and remembers in mHasBom.
	 */
	private static final char BOM = '\uFEFF';

	private Context mContext;
	private String mFilePath;
	/** The file as read, decoded again on every change of encoding. */
	private byte[] mData = new byte[0];
	private String mEncodeType = ENCODE_UTF8;
	/** The file began with a byte order mark, which a save writes back. */
	private boolean mHasBom = false;
	private String mText = "";
	/** Start offset in mText of every page, followed by mText's length. */
	private List<Integer> mPageStarts = new ArrayList<Integer>();
	/** File page shown first in the window. */
	private int mFirstPage = 0;
	/** File page that the last pageInit, pageUp or pageDown brought in. */
	private int mCurrentPage = 0;
	/** Drawn height of each page of the window, 0 while unknown. */
	private int[] mPageHeights = new int[WINDOW_PAGES];

	public NotepadReader(Context context) {
		mContext = context;
		// Gives mPageStarts the entries [0, 0], so there is one empty page and getText works
		// before onLoad.
		paginate();
	}

	/**
	 * Reads the file and detects its encoding. A read error leaves the reader empty.
	 */
	public void onLoad(String strFilePath) {
		mFilePath = strFilePath;
		TFile file = TFileFactory.newFile(mContext, strFilePath);
		InputStream in = null;
		try {
			in = file.inputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[16 * 1024];
			int n;
			// Reads until end of stream into a growing buffer, so the file must fit in memory.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			mData = out.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + strFilePath, e);
			mData = new byte[0];
		} finally {
			FileUtils.closeQuietly(in);
		}
		// Also resets the window to page 0 through decode.
		setAuto();
	}

	/**
	 * Decodes with the encoding that the file's first bytes or contents suggest: a byte order mark,
	 * else UTF-8 when the bytes are valid UTF-8, else GBK.
	 */
	public void setAuto() {
		decode(detectEncoding(mData));
	}

	/**
	 * Decodes the file again with encodeType ("UTF-8", "GBK", "Unicode" or "UTF-16BE").
	 */
	public void setEncode(String encodeType) {
		decode(encodeType);
	}

	/**
	 * The encoding the text is decoded with now.
	 */
	public String getEncodeType() {
		return mEncodeType;
	}

	/**
	 * Puts the window at the given file page (as near as the file's end allows) and forgets the
	 * drawn heights.
	 */
	public void pageInit(int nPage) {
		// Never below 1, since paginate always adds both 0 and the text length.
		int total = getTotalPages();
		if (nPage < 0) {
			nPage = 0;
		} else if (nPage >= total) {
			nPage = total - 1;
		}
		// Example: 10 pages and a window of 3 with nPage 9 gives mFirstPage min(9, 7) = 7, so the
		// window shows pages 7 to 9 while mCurrentPage stays 9.
		mFirstPage = Math.max(0, Math.min(nPage, total - getPages()));
		mCurrentPage = nPage;
		mPageHeights = new int[WINDOW_PAGES];
	}

	/**
	 * Number of pages in the window.
	 */
	public int getPages() {
		return Math.min(WINDOW_PAGES, getTotalPages());
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	/**
	 * Text of page nIndex of the window, "" outside it.
	 */
	public String getText(int nIndex) {
		if (nIndex < 0 || nIndex >= getPages()) {
			return "";
		}
		int page = mFirstPage + nIndex;
		// Safe for the last window page because mPageStarts holds one more entry than there are
		// pages.
		return mText.substring(mPageStarts.get(page), mPageStarts.get(page + 1));
	}

	/**
	 * Text of the whole window.
	 */
	public String getText() {
		return mText.substring(windowStart(), windowEnd());
	}

	/**
	 * Slides the window one page towards the end of the file; false at the end. The new last page
	 * has no height yet.
	 */
	public boolean pageUp() {
		int pages = getPages();
		if (mFirstPage + pages >= getTotalPages()) {
			return false;
		}
		mFirstPage++;
		// Shifts the heights one place left, for example [a, b, c] becomes [b, c, 0], so the
		// heights of the pages still shown stay with them.
		System.arraycopy(mPageHeights, 1, mPageHeights, 0, pages - 1);
		mPageHeights[pages - 1] = 0;
		mCurrentPage = mFirstPage + pages - 1;
		return true;
	}

	/**
	 * Slides the window one page towards the start of the file; false at the start. The new first
	 * page has no height yet.
	 */
	public boolean pageDown() {
		if (mFirstPage <= 0) {
			return false;
		}
		int pages = getPages();
		mFirstPage--;
		// Shifts the heights one place right, for example [a, b, c] becomes [0, a, b].
		System.arraycopy(mPageHeights, 0, mPageHeights, 1, pages - 1);
		mPageHeights[0] = 0;
		mCurrentPage = mFirstPage;
		return true;
	}

	/**
	 * The text of window pages 0..nIndex is drawn nHeight pixels high.
	 */
	public void setTextHeight(int nIndex, int nHeight) {
		if (nIndex < 0 || nIndex >= WINDOW_PAGES) {
			return;
		}
		// nHeight covers pages 0 to nIndex together, so the heights of the earlier pages must
		// already be set. Example: pages 0 and 1 drawn 900 px high with page 0 at 400 gives page 1
		// a height of 500.
		mPageHeights[nIndex] = Math.max(0, nHeight - sumHeights(0, nIndex));
	}

	/**
	 * The whole window is drawn nHeight pixels high; the last page's height is what the others
	 * leave. Called after pageUp.
	 */
	public void setLastTextHeight(int nHeight) {
		int last = getPages() - 1;
		mPageHeights[last] = Math.max(0, nHeight - sumHeights(0, last));
	}

	/**
	 * The whole window is drawn nHeight pixels high; the first page's height is what the others
	 * leave. Called after pageDown.
	 */
	public void setFirstTextHeight(int nHeight) {
		// Subtracts pages 1 to the end of the window, so those pages must keep heights from before
		// pageDown.
		mPageHeights[0] = Math.max(0, nHeight - sumHeights(1, getPages()));
	}

	/**
	 * Height of the window's pages above its last one: where the old window ended after pageUp.
	 */
	public int getTextAllScroll() {
		return sumHeights(0, getPages() - 1);
	}

	/**
	 * Height of the window's first page: where the old window began after pageDown.
	 */
	public int getFirstScroll() {
		return mPageHeights[0];
	}

	/**
	 * Writes the file with strWindowText in place of the window's text, in the current encoding
	 * (with the byte order mark when the file had one), and reads it back. A file this process
	 * cannot write (on a partition remounted for it) is written through root.
	 */
	public void saveEdit(String strWindowText) throws IOException {
		// Only the window is replaced. Text before and after it is kept exactly as decoded.
		String newText = mText.substring(0, windowStart()) + strWindowText + mText.substring(windowEnd());
		byte[] data = encode(newText);

		TFile file = TFileFactory.newFile(mContext, mFilePath);
		if (file.exists() && !file.canWrite()) {
			// Falls back to the root file only when the file exists and cannot be written. A
			// missing file is created through the normal path.
			file = TFileFactory.newRootFile(mContext, mFilePath);
		}
		OutputStream out = null;
		try {
			out = file.outputStream();
			out.write(data);
			out.flush();
		} finally {
			FileUtils.closeQuietly(out);
		}
		mData = data;
		// Saved before decode, which goes through paginate and pageInit(0) and resets the window
		// to the top.
		int firstPage = mFirstPage;
		decode(mEncodeType);
		// Brings the window back near where it was. Page boundaries after it may shift if the edit
		// changed the text length.
		pageInit(firstPage);
	}

	/**
	 * Drops the file's contents.
	 */
	public void close() {
		mData = new byte[0];
		mText = "";
		paginate();
	}

	private int getTotalPages() {
		return mPageStarts.size() - 1;
	}

	private int windowStart() {
		return mPageStarts.get(mFirstPage);
	}

	private int windowEnd() {
		return mPageStarts.get(mFirstPage + getPages());
	}

	private int sumHeights(int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += mPageHeights[i];
		}
		return sum;
	}

	private void decode(String encodeType) {
		mEncodeType = encodeType;
		// new String replaces bytes that are invalid in this charset with the replacement
		// character and does not throw.
		String text = new String(mData, Charset.forName(encodeType));
		mHasBom = text.length() > 0 && text.charAt(0) == BOM;
		mText = mHasBom ? text.substring(1) : text;
		paginate();
		pageInit(0);
	}

	private byte[] encode(String text) {
		// "Unicode" writes its own byte order mark; the others get one only when the file had it.
		if (mHasBom && !ENCODE_UNICODE.equals(mEncodeType)) {
			text = BOM + text;
		}
		return text.getBytes(Charset.forName(mEncodeType));
	}

	private void paginate() {
		mPageStarts.clear();
		int start = 0;
		int length = mText.length();
		mPageStarts.add(0);
		// Splits only while more than PAGE_CHARS characters remain, so the last page holds the
		// rest, which may be up to PAGE_CHARS characters.
		while (length - start > PAGE_CHARS) {
			// Searches back from the last character that fits. The +1 keeps the newline at the end
			// of its page.
			int end = mText.lastIndexOf('\n', start + PAGE_CHARS - 1) + 1;
			// lastIndexOf gave -1 or a newline before start, meaning there is no line break in
			// this page's range, so the page is cut hard at PAGE_CHARS.
			if (end <= start) {
				end = start + PAGE_CHARS;
			}
			// Never cut between the two halves of a surrogate pair.
			if (Character.isLowSurrogate(mText.charAt(end))) {
				end--;
			}
			mPageStarts.add(end);
			start = end;
		}
		mPageStarts.add(length);
		// Reset so that the window never points past a page list that has just shrunk.
		mFirstPage = 0;
	}

	private static String detectEncoding(byte[] data) {
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
			return ENCODE_UTF8;
		}
		if (data.length >= 2) {
			int b0 = data[0] & 0xFF;
			int b1 = data[1] & 0xFF;
			// Either byte order maps to "Unicode", which reads the order from the mark itself.
			if ((b0 == 0xFF && b1 == 0xFE) || (b0 == 0xFE && b1 == 0xFF)) {
				return ENCODE_UNICODE;
			}
		}
		try {
			// The strict decoder throws at the first invalid sequence. An empty or pure ASCII file
			// passes and is treated as UTF-8.
			Charset.forName(ENCODE_UTF8).newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(data));
			return ENCODE_UTF8;
		} catch (CharacterCodingException e) {
			return ENCODE_GBK;
		}
	}
}
