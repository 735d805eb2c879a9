/*
 * Supplies only the layout. Loading and refreshing come from the base class, and subclasses still
 * provide the query, parsing, saving and adapter.
 */
package com.alnorix.bestjoy.bjnote.exchange;

import com.alnorix.bestjoy.bjnote.R;

/**
 * The pull-to-refresh list of the exchange screens: PullToRefreshListWithoutPageActivity with the
 * exchange list layout.
 */
public abstract class ExchangeBusinessCardPullToRefreshActivity extends PullToRefreshListWithoutPageActivity {

	@Override
	protected int getContentLayout() {
		return R.layout.exchange_bc_pull_to_refresh_activity;
	}
}
