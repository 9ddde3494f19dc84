/*
 * Holds one listen record (barcode, disc, track, listen date, user id, radio and online flags) as
 * a simple-DB row with an int main key. The full constructor derives that key from the barcode's
 * hash, while rows read back through loadRow take the key stored in the stream. FACTORY builds
 * blank rows that the database then fills via loadRow, and the comparator orders records by their
 * listen-date text. saveRow and loadRow must keep the same field order.
 */
package fr.melvono.musicme.data;

import fr.fentefen.android.tools.simpledb.ISimpleDBRowFactory;
import fr.fentefen.android.tools.simpledb.SimpleDBRow;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Comparator;

public class DataStatistic extends Data {
	
	/**
	 * Gives the simple DB an empty instance to fill; setDefaultValues is a no-op here, so every
	 * field starts at its Java default until loadRow runs.
	 */
	public static final ISimpleDBRowFactory FACTORY = new ISimpleDBRowFactory() {
        @Override
        public SimpleDBRow createNewEmptyRow() {
            final DataStatistic lResult = new DataStatistic();
            lResult.setDefaultValues();
            return lResult;
        }
    };
    
    /**
     * Compares mListenDate as plain strings, so the order is lexicographic; a null date on either
     * side throws NullPointerException.
     */
    public static final Comparator<DataStatistic> STATISTIC_TIMESTAMP_COMPARATOR = new Comparator<DataStatistic>() {

		@Override
		public int compare(DataStatistic lhs, DataStatistic rhs) {
			return lhs.mListenDate.compareTo(rhs.mListenDate);
		}
    	
    };
	
	public String mBarcode;
	public int mDiscNumber;
	public int mTrackNumber;
	public String mListenDate;
	public String mUserId;
	public boolean mIsRadio;
	public boolean mIsOnlineStatistic;
	public int mId;
	
	public DataStatistic() {
		
	}
	
	/**
	 * pBarcode must be non-null because its hashCode becomes mId; equal barcodes therefore always
	 * get equal keys.
	 */
	public DataStatistic(String pBarcode, int pDiscNumber, int pTrackNumber, String pListenDate, String pUserId, boolean pIsRadio, boolean pIsOnlineStatistic) {
		this.mBarcode = pBarcode;
		this.mDiscNumber = pDiscNumber;
		this.mTrackNumber = pTrackNumber;
		this.mListenDate = pListenDate;
		this.mUserId = pUserId;
		this.mIsRadio = pIsRadio;
		this.mIsOnlineStatistic = pIsOnlineStatistic;
		
		mId = mBarcode.hashCode();
	}
	
	/**
	 * writeUTF throws NullPointerException on a null string, so mBarcode, mListenDate and mUserId
	 * must be set before saving; mId is written last and read back last in loadRow.
	 */
	@Override
	public void saveRow(DataOutputStream pStream) throws IOException {
		pStream.writeUTF(mBarcode);
		pStream.writeInt(mDiscNumber);
		pStream.writeInt(mTrackNumber);
		pStream.writeUTF(mListenDate);
		pStream.writeUTF(mUserId);
		pStream.writeBoolean(mIsRadio);
		pStream.writeBoolean(mIsOnlineStatistic);
		pStream.writeInt(mId);
	}
	
	@Override
    public void loadRow(DataInputStream pStream) throws IOException {
		mBarcode = pStream.readUTF();
		mDiscNumber = pStream.readInt();
		mTrackNumber = pStream.readInt();
		mListenDate = pStream.readUTF();
		mUserId = pStream.readUTF();
		mIsRadio = pStream.readBoolean();
		mIsOnlineStatistic = pStream.readBoolean();
		mId = pStream.readInt();
    }

	@Override
	public void setDefaultValues() {
		
	}

	@Override
	public void setData(int pId, String pValue) {

	}
	
	
	/**
	 * Replaces the barcode-derived key; because saveRow persists mId, the new key survives a save
	 * and load.
	 */
	public void setMainKey(int pKey) {
		mId = pKey;
	}
	
	 @Override
	 public int getMainKey() { 
		 return mId;
	 }

}
