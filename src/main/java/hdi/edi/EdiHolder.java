/*
 * Holds one loaded EDI file's URL-encoded id, its file info and its ingest stats, plus a segment
 * list that the transient annotation keeps out of storage. Set fileInfo through the fluent setter
 * before calling fileName or fileNameWithTranType, because both read through it.
 */
package hdi.edi;

import hdi.edi.fileinfo.FileInfo;
import hdi.edi.parser.EdiSeg;
import hdi.edi.stats.IngestStats;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.annotation.PersistenceCreator;
import org.springframework.data.annotation.Transient;

public class EdiHolder {

	private String id;
	private FileInfo fileInfo;
	private IngestStats stats = new IngestStats();

	// inflated for loading segs, but not stored
	@Transient
	private final List<EdiSeg> ediSegs = new ArrayList<>();

	/**
	 * Used by persistence when loading a stored holder, so only stats comes from the constructor
	 * and the field default is replaced.
	 */
	@PersistenceCreator
	public EdiHolder(IngestStats stats) {
		this.stats = stats;
	}

	public EdiHolder(String id) {
		setIdFromUrl(id);
	}

	private void setIdFromUrl(String url) {
		// UTF-8 form encoding, so "a b/c" becomes "a+b%2Fc", keeping the id free of spaces and
		// slashes.
		this.id = URLEncoder.encode(url, StandardCharsets.UTF_8);
	}


	public String fileName() {
		return fileInfo.name();
	}

	public String fileNameWithTranType() {
		String s = fileName();
		// The description is appended only when the stats know a main transaction type; otherwise
		// the bare file name is returned.
		if (stats.mainTransactionType() != null) {
			s += " (" + stats.mainTransactionType().description() + ")";
		}
		return s;
	}

	public String id() {
		return id;
	}

	public FileInfo fileInfo() {
		return fileInfo;
	}

	public IngestStats stats() {
		return stats;
	}

	public List<EdiSeg> ediSegs() {
		return ediSegs;
	}

	@Override
	public String toString() {
		return "EdiHolder(id=" + id() + ", fileInfo=" + fileInfo() + ", stats=" + stats() + ")";
	}

	public EdiHolder fileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
		return this;
	}
}
