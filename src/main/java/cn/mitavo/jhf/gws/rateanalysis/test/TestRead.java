package cn.mitavo.jhf.gws.rateanalysis.test;

import cn.mitavo.jhf.gws.rateanalysis.utils.CpSpotRateInfoUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigDecimal;

import org.apache.commons.lang.ArrayUtils;

/**
 * 
 * 测试类
 */
public final class TestRead {

	/**
	 * Reads one rate record from the input file and prints its fields.
	 * 
	 * <pre>
	 * BYTE    FXPRICE_ID[60];         // offset 0
	 * BYTE    COUNTERPARTY_ABBR[6];   // offset 60
	 * BYTE    CURRENCY_PAIR[7];       // offset 66 (EUR/USD)
	 * BYTE    Bid[8];                 // offset 73
	 * BYTE    Ask[8];                 // offset 81
	 * UINT64  MESSAGE_TIME;           // offset 89, big-endian
	 * BYTE    CHECKKEY[10];           // offset 97
	 * </pre>
	 * 
	 * CHECKKEY[i] is the xor of every 10th byte starting at i, over the
	 * first 97 bytes.
	 */
	public static void main(String[] args) {
		try {
			// Reads a single record from a fixed path and prints its fields.
			String inputPath = "D:/ratesrv.rsrate";
			RandomAccessFile inputFile = new RandomAccessFile(new File(
					inputPath), "r");
			try {

			inputFile.seek(0);
			long length = inputFile.length();
			// The file must be exactly INPUT_LENGTH (107) bytes. Both shorter and longer files are
			// rejected before any read.
			if (length != CpSpotRateInfoUtils.INPUT_LENGTH) {
				System.out
						.println("the input file: " + inputPath + " 's length: "
								+ length
								+ " is invalid, should be: "
								+ CpSpotRateInfoUtils.INPUT_LENGTH);
				return;
			}
			// 定义存储器的长度
			byte[] data = new byte[CpSpotRateInfoUtils.INPUT_LENGTH];

			// 将文件中的字节读到存储器中
			int count = inputFile.read(data);
			// A single read call is treated as final, so a short read ends the run instead of
			// retrying.
			if (count != CpSpotRateInfoUtils.INPUT_LENGTH) {
				System.out.println("read " + count + " bytes from input file: "
						+ inputFile + ", should be: "
						+ CpSpotRateInfoUtils.INPUT_LENGTH);
				return;
			}
			System.out.println(ArrayUtils.toString(data));

			// The checksum is verified before parsing. Text fields are decoded with the platform
			// default charset and trimmed of padding.
			if (!CpSpotRateInfoUtils.isValid(data)) {
				System.out.println("invalid check sum: "
						+ ArrayUtils.toString(data));
				return;
			}

			String fxPriceId = new String(data, 0, 60).trim();
			String cp = new String(data, 60, 6).trim();
			String ccy = new String(data, 66, 7).trim();
			BigDecimal bid = new BigDecimal(new String(data, 73, 8).trim());
			BigDecimal ask = new BigDecimal(new String(data, 81, 8).trim());
			// Eight big-endian bytes at offsets 89..96, passed to Date as milliseconds by
			// getCpSpotRateInfo.
			long messageTime = CpSpotRateInfoUtils.toLong(data, 89);

			System.out.println("fxPriceId: " + fxPriceId);
			System.out.println("cp: " + cp);
			System.out.println("ccy: " + ccy);
			System.out.println("bid: " + bid);
			System.out.println("ask: " + ask);
			System.out.println("messageTime: " + messageTime);

			} finally {
				inputFile.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
