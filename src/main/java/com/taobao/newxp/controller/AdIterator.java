package com.taobao.newxp.controller;

import com.taobao.newxp.Promoter;

import java.util.List;

/**
 * Hands out the ads of a list in turn, going round it without end.
 */
public class AdIterator {

	private final List<Promoter> mData;
	private int mCursor = 0;

	public AdIterator(List<Promoter> data) {
		mData = data;
	}

	public PromoterInData rotateGetMore() {
		int index = mCursor;
		mCursor = (mCursor + 1) % mData.size();
		return new PromoterInData(mData.get(index), index);
	}

	public static class PromoterInData {
		public Promoter mPromoter;
		public int mIndex;

		public PromoterInData(Promoter promoter, int index) {
			mPromoter = promoter;
			mIndex = index;
		}
	}
}
