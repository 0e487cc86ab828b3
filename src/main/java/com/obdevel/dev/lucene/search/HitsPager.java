/*
 * Holds paging state for one search. The caller sets the page size, the page number and an
 * optional page cap. It then asks getMaxDocCount how many top documents to request, and passes the
 * TopDocs to takePageHits. That call computes the page count, clamps the current page into range
 * and loads the stored Documents for that page's slice. The fields keep their values between
 * calls.
 */
package com.obdevel.dev.lucene.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TopDocs;

/**
 * 查询命中结果分页辅助类
 * 
 */
public class HitsPager {

	/** 分页大小 */
	private int paginationSize = 0;
	
	/** 当前页码 */
	private int currentPage = 0;
	
	/** 总页数 */
	private int pageCount = 0;
	
	/** 查询命中结果数量 */
	private int hitsCount = 0;
	
	/** 查询时允许的最大页数 */
	private int limitQueryPage = 0;

	/**
	 * 获取要查询到的文档最大数量
	 * @return
	 */
	public int getMaxDocCount() {
		// Page 3 with size 10 asks for 30 top docs, enough for the page's slice. A current page
		// below 1 is also reset to 1 here.
		if (this.currentPage < 1) {
			this.currentPage = 1;
		}
		return this.currentPage * this.paginationSize;
	}
	
	/**
	 * 获取分页大小
	 * @return
	 */
	public int getPageSize() {
		return this.paginationSize;
	}
	
	/**
	 * 获取当前页码
	 * @return
	 */
	public int getCurrentPage() {
		return this.currentPage;
	}
	
	/**
	 * 获取命中结果数量
	 * @return
	 */
	public int getHitsCount() {
		return this.hitsCount;
	}
	
	/**
	 * 获取查询要返回的总分页
	 * @return
	 */
	public int getPageCount() {
		return this.pageCount;
	}
	
	/**
	 * 获取查询时允许的最大页数
	 * @return
	 */
	public int getLimitQueryPage() {
		return this.limitQueryPage;
	}
	
	/**
	 * 设置分页参数
	 * @param paginationSize
	 * @param currentPage
	 */
	public void setPaginationParam(int paginationSize, int currentPage) {
		this.paginationSize = paginationSize;
		this.currentPage = currentPage;
		if (this.currentPage < 1) {
			this.currentPage = 1;
		}
	}

	/**
	 * 设置分页参数（包括最大查询页数）
	 * @param paginationSize
	 * @param currentPage
	 * @param limitQueryPage
	 */
	public void setPaginationParam(int paginationSize, int currentPage, int limitQueryPage) {
		// A cap of 0 or less means no cap.
		this.limitQueryPage = limitQueryPage;
		this.setPaginationParam(paginationSize, currentPage);
	}
	
	/**
	 * 从所有命中结果中，提取当前页面所需要的命中结果
	 * @param searcher
	 * @param hitDocs
	 * @return
	 * @throws Exception 
	 */
	public List<Document> takePageHits(Searcher searcher, TopDocs hitDocs) throws Exception {
		List<Document> hitsList = new ArrayList<Document>();
		
		// 检测总匹配数是否存在
		if (hitDocs == null || hitDocs.totalHits == 0) {
			return hitsList;
		}
		
		// paginationSize must be positive, because the page-count division just below throws
		// ArithmeticException when it is zero.
		this.hitsCount = hitDocs.totalHits;
		
		// 预处理页数
		if (this.hitsCount > 0) {
			// 计算总页数
			this.pageCount = this.hitsCount / this.paginationSize + (((this.hitsCount % this.paginationSize == 0)) ? 0 : 1); 

			// 调整限制查询页
			if (this.limitQueryPage > 0) {
				// Page count is ceil(hits/size). For example, 95 hits at size 10 gives 9 + 1 = 10
				// pages, and a cap of 5 lowers that to 5.
				if (this.pageCount > this.limitQueryPage) this.pageCount = this.limitQueryPage;
			}
			
			// For example, asking for page 12 of 10 moves the current page to the last page, 10.
			if (this.currentPage > this.pageCount) {
				// 检查当前页是否超出合法范围
				this.currentPage = this.pageCount;
			}
			if (this.currentPage < 1) {
				this.currentPage = 1;
			}
			
		} else {
			this.pageCount = 0;
			this.currentPage = 0;
			return hitsList;
		}
		
		// 计算结果数组取值在命中结果中的起始偏移位置和结束偏移
        int startNo = (this.currentPage - 1) * this.paginationSize;
        // Page 3 at size 10 covers indices 20 to 29. The last page of 95 hits starts at 90, and
        // endNo is trimmed from 100 to 95.
        int endNo = startNo + this.paginationSize;
        if (endNo > this.hitsCount) {
        	endNo = this.hitsCount;
        }
        
        // 从结果数组中取出当前页面所需要的数据列表
 		ScoreDoc[] scoreDocArray = hitDocs.scoreDocs;
 		ScoreDoc scoreDoc;
 		Document doc;
        // scoreDocs must hold at least endNo entries. Requesting getMaxDocCount documents provides
        // that.
        for (int i = startNo; i < endNo; i++) {
        	try {
	        	scoreDoc = scoreDocArray[i];
	 			// Loads the stored fields of the hit by its document ID.
	 			doc = searcher.doc(scoreDoc.doc);
 				hitsList.add(doc);
        	} catch (Exception e) {
				// Rethrows the exception unchanged, so one failed load aborts the whole page.
				throw e;
			}
        }

		return hitsList;
	}
	
}
