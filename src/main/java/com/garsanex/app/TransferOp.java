/*
 * Describes one queued file transfer: either an upload from a local path string to a numeric
 * destination, or a download of a ResourceRow to a destination string. It also carries shared
 * options such as encryption, overwrite, directory path and target URI. Each of the two public
 * constructors fills only the fields of its own direction. The opcode, stored as an enum ordinal,
 * decides which set of fields toString and equals read. Instances travel as a Parcelable, so
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.garsanex.app;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class TransferOp implements Parcelable{

	/**
	 * The ordinal of each constant is what gets stored in opcode and written to parcels, so
	 * reordering the constants changes the meaning of stored values.
	 */
	public enum TransferOpType {
		DOWNLOAD, UPLOAD
	}

	private boolean isCrypto = false;
	private boolean overwrite = false;
	private Uri uri = null;
	private long filesize = 0;
	private String filename = "";
	private long downloadId = 0;
	private long ovFileId = 0;
	private String dirPath = "";
	private long rootId = -10L;
	
	private String uploadSource = null;
	private long uploadDestination = -1;
	
	private ResourceRow downloadSource = null;
	private String downloadDestination = null;
	
	/**
	 * Holds TransferOpType.ordinal(): 0 for DOWNLOAD, 1 for UPLOAD.
	 */
	private int opcode;

    @Override
    public int describeContents() {
		return 0;
	}
    
    /**
     * Two operations match when opcode, crypto flag, dirPath and URI string agree, at least one
     * source pair matches and a destination matches. A null dirPath on either side makes them
     * unequal, even when an object is compared with itself.
     */
    @Override
    public boolean equals( Object operation ) {
    	if(operation instanceof TransferOp == false)
    		return false;
    	TransferOp op = (TransferOp) operation;
    	int src_op = op.opcode;
    	Uri src_uri = op.getUri();
    	boolean cmp_uri = ( getUri() == null && src_uri == null ) ||
    			( getUri() != null  && src_uri != null &&
    				getUri().toString().equals(src_uri.toString()));
		String op_source = op.getUploadSource();
		long op_destination = op.getUploadDestination();
		ResourceRow op_dwld_source = op.getDownloadSource();
		String op_dwld_destin = op.getDownloadDestination();
		// The source test passes if either the upload sources or the download sources are equal,
		// and only non-null values on the other operation can match.
		boolean test_sources =  op_source != null && op_source.equals(getUploadSource()) ||
								op_dwld_source != null && op_dwld_source.equals(getDownloadSource());
		// Upload destinations are compared only when this is an upload. A download keeps the
		// default -1 there, so downloads are matched on the destination string instead.
		boolean test_destinations = 	isUpload() && op_destination == getUploadDestination() ||
										op_dwld_destin != null && op_dwld_destin.equals(getDownloadDestination());
		boolean test_crypto = isCrypto == op.isCrypto;
		boolean test_dirpath = dirPath != null && op.dirPath != null &&
				dirPath.equals(op.dirPath);
    	return opcode == src_op &&
    			test_sources &&
    			cmp_uri &&
    			test_destinations &&
    			test_crypto &&
    			test_dirpath;
    }
    
    /**
     * Mixes only fields that equals requires to be equal, so equal operations share a hash; the
     * URI is hashed as its string, as in equals.
     */
    @Override
    public int hashCode() {
    	int h = opcode;
    	h = 31 * h + (isCrypto ? 1 : 0);
    	h = 31 * h + (dirPath != null ? dirPath.hashCode() : 0);
    	h = 31 * h + (getUri() != null ? getUri().toString().hashCode() : 0);
    	return h;
    }
    
    public String getDirPath() {
		return dirPath;
	}

	public String getDownloadDestination() {
		return downloadDestination;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public ResourceRow getDownloadSource() {
		return downloadSource;
	}

	public String getFilename() {
		return filename;
	}
	
	long getFilesize() {
		return filesize;
	}

	public int getOpcode() {
		return opcode;
	}

	public long getOvFileId() {
		return ovFileId;
	}
	
	public long getRootId() {
		return rootId;
	}

	public long getUploadDestination() {
		return uploadDestination;
	}
	
	public String getUploadSource() {
		return uploadSource;
	}

	public Uri getUri() {
		return uri;
	}

	public boolean isCrypto() {
		return isCrypto;
	}

	/**
	 * Compares against the ordinal, so any opcode other than 1 counts as a download here.
	 */
	boolean isUpload() {
		return opcode == TransferOpType.UPLOAD.ordinal();
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setCrypto(boolean isCrypto) {
		this.isCrypto = isCrypto;
	}

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public void setDownloadDestination(String downloadDestination) {
		this.downloadDestination = downloadDestination;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public void setDownloadSource(ResourceRow resourceRow) {
		this.downloadSource = resourceRow;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public void setOpcode(int opcode) {
		this.opcode = opcode;
	}

	public void setOvFileId(long ovFileId) {
		this.ovFileId = ovFileId;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public void setRootId(long rootId) {
		this.rootId = rootId;
	}

	public void setUploadDestination(long destination) {
		this.uploadDestination = destination;
	}

	public void setUploadSource(String source) {
		this.uploadSource = source;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}
	
	/**
	 * The download branch reads the file ID from downloadSource, so it relies on that field being
	 * set, as the download constructor does.
	 */
	@Override
	public String toString() {
		String ret = "";
		if( isUpload() ) {
			ret +=  "\t< oper: upload\n";
			ret +=  "\tsource: " + uploadSource + "\n";
			ret +=  "\tdestination: " + uploadDestination + "\n";
		} else {
			ret += "\t> oper: download\n";
			ret += "\tsource: " + downloadSource.getFileID() + "\n";
			ret += "\tdestination: " + downloadDestination + "\n";
		}
		ret += "\turi: " + uri + "\n";
		ret += "\tDL ID: " + downloadId + "\n";
		ret += "\tdir path: " + dirPath;
		return ret;
	}
	
	/**
	 * Field order here must match the Parcel constructor exactly; the two flags go out as one
	 * two-element boolean array.
	 */
	@Override
	public void writeToParcel( Parcel out, int arg1 ) {
		out.writeInt(opcode);
		out.writeString(uploadSource);
		out.writeLong(uploadDestination);
		out.writeParcelable(downloadSource, 0);
		out.writeString(downloadDestination);
		out.writeBooleanArray( new boolean[]{ isCrypto, overwrite } );
		out.writeLong(downloadId);
		out.writeParcelable(uri, 0);
		out.writeLong(ovFileId);
		out.writeLong(rootId);
		out.writeString(dirPath);
		out.writeString(filename);
		out.writeLong(filesize);
	}
	
	/**
	 * With any type other than DOWNLOAD, only the opcode is stored and the mismatch is logged,
	 * leaving source and destination at their defaults.
	 */
	public TransferOp(TransferOpType opType, ResourceRow source, String destination) {
		opcode = opType.ordinal();
		if( opType == TransferOpType.DOWNLOAD )	{
			downloadSource = source;
			downloadDestination = destination;
		} else
			AppUtils.writeLog("wrong TransferDownload parameters! " + source + " : " + destination);
	}
	
	/**
	 * With any type other than UPLOAD, only the opcode is stored and the mismatch is logged,
	 * leaving uploadSource null and uploadDestination at -1.
	 */
	public TransferOp(TransferOpType opType, String source, long destination) {
		opcode = opType.ordinal();
		if( opType == TransferOpType.UPLOAD )	{
			uploadSource = source;
			uploadDestination = destination;
		} else
			AppUtils.writeLog("wrong TransferUpload parameters! " + source + " : " + destination);
	}
	
	private TransferOp(Parcel in) {
		opcode = in.readInt();
		uploadSource = in.readString();
		uploadDestination = in.readLong();
		// Uses this class's loader to rebuild the ResourceRow, which comes back null for an
		// upload.
		downloadSource = in.readParcelable(getClass().getClassLoader());
		downloadDestination = in.readString();
		// The array length must equal the two flags written by writeToParcel.
		boolean[] bools = new boolean[2];
		in.readBooleanArray(bools);
		isCrypto = bools[0];
		overwrite = bools[1];
		downloadId = in.readLong();
		uri = in.readParcelable(getClass().getClassLoader());
		ovFileId = in.readLong();
		rootId = in.readLong();
		dirPath = in.readString();
		filename = in.readString();
		filesize = in.readLong();
	}
	
	public static final Parcelable.Creator<TransferOp> CREATOR = new Parcelable.Creator<TransferOp>() {

		@Override
		public TransferOp createFromParcel(Parcel source) {
			return new TransferOp(source);
		}

		@Override
		public TransferOp[] newArray(int size) {
			return new TransferOp[size];
		}
	};
}
