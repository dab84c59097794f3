// Stand-in for the ad library's banner view: ad services are not rebuilt here. With no ad
// network, every load fails and the listener is told so.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View, whereas the library's AdView is a ViewGroup.
 */
public class AdView extends View {
	private static final int ERROR_CODE_NETWORK_ERROR = 2;

	private AdListener m_listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (m_listener != null) {
			m_listener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
		}
	}
}
