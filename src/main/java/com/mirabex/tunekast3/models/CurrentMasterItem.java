/*
 * Holds one page of the now-playing block as CurrentMasterJsonParser fills it: three text lines,
 * colors for the second and third, a cell image with its MD5, a cell type and URL, extra text
 * lines and a breaking-news flag. The parser makes the two URL fields absolute against the
 * document's URL before setting them.
 */
package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the now-playing block.
 */
public class CurrentMasterItem {
	private String line1;
	private String line2;
	private String line3;
	private String line2Color;
	private String line3Color;
	private String cellImageUrl;
	private String cellImageMd5;
	private String cellAtmType;
	private String cellAtmUrl;
	/**
	 * Starts empty, and setTextLines turns null into a new empty list, so getTextLines never
	 * returns null. The getter hands out this list itself, so callers that add to it change the
	 * item.
	 */
	private List<String> textLines = new ArrayList<String>();
	private boolean breakingNews;

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getLine3() {
		return line3;
	}

	public void setLine3(String line3) {
		this.line3 = line3;
	}

	public String getLine2Color() {
		return line2Color;
	}

	public void setLine2Color(String line2Color) {
		this.line2Color = line2Color;
	}

	public String getLine3Color() {
		return line3Color;
	}

	public void setLine3Color(String line3Color) {
		this.line3Color = line3Color;
	}

	public String getCellImageUrl() {
		return cellImageUrl;
	}

	public void setCellImageUrl(String cellImageUrl) {
		this.cellImageUrl = cellImageUrl;
	}

	public String getCellImageMd5() {
		return cellImageMd5;
	}

	public void setCellImageMd5(String cellImageMd5) {
		this.cellImageMd5 = cellImageMd5;
	}

	public String getCellAtmType() {
		return cellAtmType;
	}

	public void setCellAtmType(String cellAtmType) {
		this.cellAtmType = cellAtmType;
	}

	public String getCellAtmUrl() {
		return cellAtmUrl;
	}

	public void setCellAtmUrl(String cellAtmUrl) {
		this.cellAtmUrl = cellAtmUrl;
	}

	/** Never null. */
	public List<String> getTextLines() {
		return textLines;
	}

	/**
	 * A non-null list is kept as passed, not copied, so later changes to it show through this
	 * item.
	 */
	public void setTextLines(List<String> textLines) {
		this.textLines = textLines == null ? new ArrayList<String>() : textLines;
	}

	public boolean isBreakingNews() {
		return breakingNews;
	}

	public void setBreakingNews(boolean breakingNews) {
		this.breakingNews = breakingNews;
	}
}
