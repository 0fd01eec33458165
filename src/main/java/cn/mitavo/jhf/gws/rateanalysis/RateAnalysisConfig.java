/*
 * Holds the parameters of a rate analysis run: a currency pair, input and output paths, a
 * keep-file-open flag, a set of destination names and an ordered list of Deviation ranges. Each
 * Deviation maps a half-open numeric interval to a ValidationResult. The collections start empty
 * and are handed out directly, so callers add to or replace the same instances.
 */
package cn.mitavo.jhf.gws.rateanalysis;

import cn.mitavo.jhf.gws.rateanalysis.validator.ValidationResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 传入参数的javabean
 * 
 */
public final class RateAnalysisConfig {

	private String currencyPair;

	private String inputPath;

	private String outputPath;

	private boolean keepFileOpen;

	/**
	 * A HashSet, so adding the same destination twice keeps one entry, and iteration order is not
	 * insertion order.
	 */
	private Set<String> destinations = new HashSet<String>();

	/**
	 * Keeps insertion order and may hold overlapping or duplicate ranges; nothing here chooses
	 * among several matches.
	 */
	private List<Deviation> deviations = new ArrayList<RateAnalysisConfig.Deviation>();

	public String toString() {
		return new ToStringBuilder(this).append("currencyPair", this.currencyPair)
				.append("inputPath", this.inputPath)
				.append("outputPath", this.outputPath)
				.append("keepFileOpen", this.keepFileOpen)
				.append("destinations", this.destinations)
				.append("deviations", this.deviations).toString();
	}

	public String getCurrencyPair() {
		return this.currencyPair;
	}

	public void setCurrencyPair(String currencyPair) {
		this.currencyPair = currencyPair;
	}

	public String getInputPath() {
		return this.inputPath;
	}

	public void setInputPath(String inputPath) {
		this.inputPath = inputPath;
	}

	public String getOutputPath() {
		return this.outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public boolean isKeepFileOpen() {
		return this.keepFileOpen;
	}

	public void setKeepFileOpen(boolean keepFileOpen) {
		this.keepFileOpen = keepFileOpen;
	}

	public void addDeviation(Deviation deviation) {
		this.deviations.add(deviation);
	}

	/**
	 * Returns the live list rather than a copy, so changes made through it alter this config;
	 * getDestinations does the same for the set.
	 */
	public List<Deviation> getDeviations() {
		return this.deviations;
	}

	public void setDeviations(List<Deviation> deviations) {
		this.deviations = deviations;
	}

	public void addDestiantion(String destination) {
		this.destinations.add(destination);
	}

	public Set<String> getDestinations() {
		return this.destinations;
	}

	public void setDestinations(Set<String> destination) {
		this.destinations = destination;
	}

	/**
	 * One interval [from, to) together with its result. A null bound leaves that side open, and
	 * toBigDecimal turns blank strings into null bounds.
	 */
	public static class Deviation {

		private BigDecimal from;

		private BigDecimal to;

		private ValidationResult result;

		public Deviation(String from, String to, String result) {
			this.from = toBigDecimal(from);
			this.to = toBigDecimal(to);
			this.result = ValidationResult.valueOf(result);
			this.validate();
		}

		public String toString() {
			return new ToStringBuilder(this).append("from", this.from)
					.append("to", this.to).append("result", this.result)
					.toString();
		}

		public BigDecimal getFrom() {
			return this.from;
		}

		public BigDecimal getTo() {
			return this.to;
		}

		public ValidationResult getResult() {
			return this.result;
		}

		/**
		 * The lower bound is inclusive and the upper exclusive: with from 0.13 and to 0.3, 0.13
		 * gives true and 0.3 gives false. compareTo ignores scale, so 0.30 counts as equal to 0.3.
		 * A null deviation is accepted only when both bounds are null.
		 */
		public boolean isInRange(final BigDecimal deviation) {
			if (this.from != null && deviation.compareTo(this.from) < 0) {
				return false;
			}
			if (this.to != null && deviation.compareTo(this.to) >= 0) {
				return false;
			}
			return true;
		}

		private BigDecimal toBigDecimal(String s) {
			if (s == null || s.trim().equals("")) {
				return null;
			}
			return new BigDecimal(s);
		}

		/**
		 * Rejects from greater than to; from equal to to is allowed and yields a range no value
		 * falls in.
		 */
		private void validate() {
			if (this.from != null && this.to != null
					&& this.from.compareTo(this.to) > 0) {
				throw new IllegalArgumentException("invalid range, from: "
						+ this.from + ", to: " + this.to);
			}
		}
	}

	/**
	 * Prints each isInRange result beside the expected value, testing both bounds of a closed
	 * range and of a range with an open upper end.
	 */
	public static void main(String[] args) {
		Deviation d01 = new Deviation("0.13", "0.3", "untradable");
		System.out.println(d01);
		System.out.println(d01.isInRange(new BigDecimal("0.12")) + " vs false");
		System.out.println(d01.isInRange(new BigDecimal("0.13")) + " vs true");
		System.out.println(d01.isInRange(new BigDecimal("0.2")) + " vs true");
		System.out.println(d01.isInRange(new BigDecimal("0.29")) + " vs true");
		System.out.println(d01.isInRange(new BigDecimal("0.3")) + " vs false");
		System.out.println(d01.isInRange(new BigDecimal("0.32")) + " vs false");

		Deviation d02 = new Deviation("0.3", "", "invalid");
		System.out.println(d02);
		System.out
				.println(d02.isInRange(new BigDecimal("0.29")) + " vs false");
		System.out.println(d02.isInRange(new BigDecimal("0.3")) + " vs true");
		System.out.println(d02.isInRange(new BigDecimal("0.31")) + " vs true");
		System.out.println(d02.isInRange(new BigDecimal("9999.00"))
				+ " vs true");
	}
}
