// Stands in for RongCloud IMKit's ConversationFragment (the IM service is not here).
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

/**
 * The conversation view, reduced to the conversation's title: the title of the kit's intent at
 * once, then the user's or group's name as the kit's look-up gives it.
 */
public class ConversationFragment extends Fragment {
	private TextView titleView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		titleView = new TextView(getActivity());
		return titleView;
	}

	/** Shows the conversation rong://<package>/conversation/<type>?targetId=<id>. */
	public void setUri(Uri uri) {
		final String targetId = uri.getQueryParameter("targetId");
		final boolean group = "group".equals(uri.getLastPathSegment());
		Uri data = getActivity().getIntent().getData();
		String title = data == null ? null : data.getQueryParameter("title");
		titleView.setText(title == null ? targetId : title);
		final Handler main = new Handler();
		new Thread() {
			@Override
			public void run() {
				String name;
				if (group) {
					Group info = RongIM.getInstance().getGroupInfo(targetId);
					name = info == null ? null : info.getName();
				} else {
					UserInfo info = RongIM.getInstance().getUserInfo(targetId);
					name = info == null ? null : info.getName();
				}
				if (name != null) {
					final String shown = name;
					main.post(new Runnable() {
						@Override
						public void run() {
							titleView.setText(shown);
						}
					});
				}
			}
		}.start();
	}
}
