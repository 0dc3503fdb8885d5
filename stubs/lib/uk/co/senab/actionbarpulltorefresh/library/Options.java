/*
 * Stand-in for ActionBar-PullToRefresh's Options: the header transformer a PullToRefreshLayout
 * uses.
 */
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {

	final HeaderTransformer headerTransformer;

	private Options(HeaderTransformer headerTransformer) {
		this.headerTransformer = headerTransformer;
	}

	public static class Builder {

		private HeaderTransformer mHeaderTransformer;

		public Builder headerTransformer(HeaderTransformer headerTransformer) {
			mHeaderTransformer = headerTransformer;
			return this;
		}

		/**
		 * Without a header transformer, the DefaultHeaderTransformer is used.
		 */
		public Options build() {
			return new Options(mHeaderTransformer != null ? mHeaderTransformer
					: new DefaultHeaderTransformer());
		}
	}
}
