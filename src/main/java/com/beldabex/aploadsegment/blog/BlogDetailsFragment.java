/*
 * Shows one blog entry: its title, reformatted date, main image and HTML description in a WebView,
 * plus, when uploads are allowed, its comment list and a button to add a comment. newInstance
 * packs the item and the two activity classes into arguments. onCreateView only finds the views;
 * onActivityCreated reads the arguments, takes the cached configuration and builds the date
 * formats, then calls refresh, which fills everything through setData. A new comment comes back
 * through onActivityResult, is put at the head of the item's comment list, and the list is
 * redrawn. Sharing is offered only for items marked public.
 */
package com.beldabex.aploadsegment.blog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.activity.NewCommentAbstract;
import com.beldabex.aploadsegment.config.ConfigLoader;
import com.beldabex.aploadsegment.model.blog.ChannelItem;
import com.beldabex.aploadsegment.model.blog.ChannelItemComment;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.util.DeviceScreenHelper;
import com.beldabex.aploadsegment.util.WebSiteContentRetriever;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BlogDetailsFragment extends SherlockFragment implements View.OnClickListener {

	private static final String TAG = BlogDetailsFragment.class.getSimpleName();

	/**
	 * Argument keys written by newInstance and read back in onActivityCreated.
	 */
	private static final String EXTRA_ITEM = "extra_item";
	private static final String EXTRA_COMMENT_CLASS = "extra_comment_class";
	private static final String EXTRA_ONE_IMAGE_CLASS = "extra_one_image_class";

	private TextView title;
	private ImageView image;
	private TextView date;
	private WebView content;

	private ChannelItem item;
	private SimpleDateFormat sdfFrom;
	private SimpleDateFormat sdfTo;
	private LinearLayout comments_placeholder;
	private LinearLayout comments_top_layout;
	private TextView commentsLabel;
	private Button newCommentBtn;
	private Config config;

	private ProgressBar progressBar;
	/**
	 * Placeholder string handed to WebSiteContentRetriever together with the description HTML;
	 * loaded from resources.
	 */
	private String replaceString;
	/**
	 * URL of the first enclosure; null until setData finds one, and reused when the image is
	 * tapped.
	 */
	private String blogImgUrl;

	private LinearLayout blogDetailsTopContainer;

	/**
	 * Activity classes started for a new comment and for showing the single image; both come from
	 * the arguments.
	 */
	private Class<?> newCommentClass;
	private Class<?> oneImageClass;

	public static BlogDetailsFragment newInstance(ChannelItem channelItem,
			Class<?> newCommentClass, Class<?> oneImageDisplayClass) {
		Bundle args = new Bundle();
		// Class objects are Serializable, so the activity classes travel in the Bundle just like
		// the item.
		args.putSerializable(EXTRA_ITEM, channelItem);
		args.putSerializable(EXTRA_COMMENT_CLASS, newCommentClass);
		args.putSerializable(EXTRA_ONE_IMAGE_CLASS, oneImageDisplayClass);

		BlogDetailsFragment f = new BlogDetailsFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.blog_details, container, false);

		title = (TextView) v.findViewById(R.id.blog_details_title);
		image = (ImageView) v.findViewById(R.id.blog_details_image);

		date = (TextView) v.findViewById(R.id.blog_details_date);
		content = (WebView) v.findViewById(R.id.blog_details_content);
		// The description HTML is rendered with JavaScript and plugins enabled.
		content.getSettings().setJavaScriptEnabled(true);
		content.getSettings().setPluginsEnabled(true);
		comments_placeholder = (LinearLayout) v
				.findViewById(R.id.blog_details_comments_placeholder);
		comments_top_layout = (LinearLayout) v
				.findViewById(R.id.blog_details_comments_top_layout);
		commentsLabel = (TextView) v.findViewById(R.id.blog_details_comments_number);
		newCommentBtn = (Button) v.findViewById(R.id.blog_details_btn_new_comment);
		progressBar = (ProgressBar) v.findViewById(R.id.blog_details_progressbar);
		blogDetailsTopContainer = (LinearLayout) v
				.findViewById(R.id.blog_details_top_container);
		replaceString = getResources().getString(R.string.blog_content_replace_string);
		blogImgUrl = null;

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			item = (ChannelItem) args.get(EXTRA_ITEM);
			newCommentClass = (Class<?>) args.get(EXTRA_COMMENT_CLASS);
			oneImageClass = (Class<?>) args.get(EXTRA_ONE_IMAGE_CLASS);
		}

		// Only the already loaded configuration is used; in BlogAbstract these fragments are
		// created only after updateData, which runs once the configuration is available.
		config = ConfigLoader.getConfig();

		sdfFrom = new SimpleDateFormat(getResources().getString(
				R.string.blog_date_format_from));
		// The source pattern is shared with the list rows, while the display pattern is specific
		// to the details screen.
		sdfTo = new SimpleDateFormat(getResources().getString(
				R.string.blog_details_date_format_to));

		refresh();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The share menu appears only for items whose public flag reads true, ignoring case;
		// setData is what enables the options menu.
		if ((item != null) && (item.getPublicStr().equalsIgnoreCase("True"))) {
			inflater.inflate(R.menu.menu_blog, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_blog_share) {
			Intent i = createShareIntent();
			startActivity(i);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Handles results from the new-comment activity, whose extra list holds author, text and
		// date in that order.
		if (requestCode == NewCommentAbstract.REQ_CODE_CREATE_COMMENT) {
			if (resultCode == Activity.RESULT_OK) {
				List<String> result = data.getStringArrayListExtra("array_list_result");
				if (result.size() > 0) {
					String author = result.get(0).toString();
					String content = result.get(1).toString();
					String date = result.get(2).toString();
					ChannelItemComment cic = new ChannelItemComment(author, content, date);
					// The new comment goes first in the item's list, and then the whole comment
					// view is rebuilt from that list.
					item.getComments().add(0, cic);
					setCommentsList();
				}
			}
		}
	}

	/**
	 * Rebuilds the comment views from scratch: existing rows are removed first, so repeated calls,
	 * such as after a new comment, do not duplicate them. Each row gets the author, the
	 * reformatted date (or the raw string if parsing fails) and the text, and the label shows the
	 * count, e.g. "Comments (3)" when the resource reads Comments.
	 */
	private void setCommentsList() {
		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		replaceString = getResources().getString(R.string.blog_content_replace_string);
		comments_placeholder.removeAllViews();
		for (int i = 0; i < item.getComments().size(); i++) {
			ChannelItemComment cmnt = item.getComments().get(i);
			View l = vi.inflate(R.layout.comment_list_item, comments_placeholder, false);
			TextView titleComment = (TextView) l.findViewById(R.id.comment_list_item_title);
			TextView dateComment = (TextView) l.findViewById(R.id.comment_list_item_date);
			TextView contentComment = (TextView) l.findViewById(R.id.comment_list_item_content);
			contentComment.setFocusable(false);
			contentComment.setFocusableInTouchMode(false);	
			
			titleComment.setText(cmnt.getAuthor());
			String commentDateStr = cmnt.getPubdate();
			try {
				Date dateCommentF = sdfFrom.parse(commentDateStr);
				commentDateStr = sdfTo.format(dateCommentF.getTime()).toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateComment.setText(commentDateStr);
			
			contentComment.setText(cmnt.getText());
			contentComment.setBackgroundColor(Color.TRANSPARENT);
			comments_placeholder.addView(l);
		}
		String commentsTitle = getResources().getString(R.string.comments);
		commentsTitle = commentsTitle + " (" + item.comments.size() + ")";
		commentsLabel.setText(commentsTitle);
		if (item.getComments() == null) {
			comments_placeholder.setVisibility(View.GONE);
			comments_top_layout.setVisibility(View.GONE);
		} else {
			comments_top_layout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Shares as text: the title goes in both title and subject, and the body is the title, a
	 * space, then the link.
	 */
	private Intent createShareIntent() {
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/*");
		shareIntent.putExtra(Intent.EXTRA_TITLE, item.getTitle());
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
		shareIntent.putExtra(Intent.EXTRA_TEXT, item.getTitle() + " " + item.getLink());
		return shareIntent;
	}

	@Override
	public void onClick(View v) {
	}

	private void setData() {
		if (item != null) {

			// The title colour follows the configuration's label colour only when this resource
			// flag reads true, in any case.
			String fromConfig =  getString(R.string.load_details_title_color_from_config);

			if (fromConfig.equalsIgnoreCase("true")) {
				DeviceScreenHelper.setTitleTextColor(getActivity(), title, config.getLabel_color());
			}

			// The options menu is registered only once there is an item, so onCreateOptionsMenu
			// can add the share entry.
			setHasOptionsMenu(true);

			newCommentBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Started for a result so onActivityResult receives the new comment; the blog
					// module config item, this entry and the domain go along as extras.
					Intent i = new Intent(getActivity(), newCommentClass);
					i.putExtra("extra_config_item", config.getBlogModule());
					i.putExtra("extra_channel_item", item);
					i.putExtra("extra_domain", config.domain);
					startActivityForResult(i, NewCommentAbstract.REQ_CODE_CREATE_COMMENT);
				}
			});

			title.setText(item.getTitle());
			String dateStr = item.getPubDate();
			try {
				Date dateF = sdfFrom.parse(dateStr);
				dateStr = sdfTo.format(dateF.getTime()).toString();
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			date.setText(dateStr);

			// The image is loaded and made clickable only when the enclosure list is non-empty.
			if ((item.getEnclosure() != null) && (item.getEnclosure().size() > 0)) {
				if (item.getEnclosure().get(0) != null) {
					blogImgUrl = item.getEnclosure().get(0).getUrl();
				}

				AQuery a = new AQuery(image);
				// Loads without memory or file cache; the callback then either scales the bitmap
				// through DeviceScreenHelper or sets it as is, depending on a resource flag.
				a.id(image).image(blogImgUrl, false, false, 0, 0, new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv, Bitmap bm,
							AjaxStatus status) {
						super.callback(url, iv, bm, status);

						if (getString(R.string.scale_details_main_image_to_fit_width)
								.equalsIgnoreCase("true")) {							
							DeviceScreenHelper.scaleImage(iv, bm);
							
						} else {
							iv.setImageBitmap(bm);
						}
					}
				});

				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the image activity with the URL, the title, the public flag and
						// the path of the blog module's icon under the unzipped folder.
						Intent i = new Intent(getActivity(), oneImageClass);
						i.putExtra("EXTRA_IMAGE_URL", blogImgUrl);
						i.putExtra("EXTRA_TITLE", item.getTitle());
						i.putExtra("EXTRA_IS_PUBLIC", item.getPublicStr());
						i.putExtra("EXTRA_ICON_PATH", getSherlockActivity()
								.getFilesDir() + "/unzipped/"
								+ config.getBlogModule().getIcon());
						startActivity(i);
					}
				});
			}

			// The description is passed through WebSiteContentRetriever with replaceString, then
			// loaded as UTF-8 HTML with no base URL.
			String html = WebSiteContentRetriever.getInstance().parseHtmlOutputString(getActivity(), item.getDescription(),
					replaceString);
			content.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

			content.setBackgroundColor(Color.TRANSPARENT);

			// Only an upload value of false, in any case, hides the comment button and list; any
			// other value builds the list.
			if (item.upload.equalsIgnoreCase("False")) {
				newCommentBtn.setVisibility(View.GONE);
				comments_placeholder.setVisibility(View.GONE);
				comments_top_layout.setVisibility(View.GONE);
			} else {
				setCommentsList();
			}
			// The progress bar is hidden once content is set; it stays visible when there is no
			// item.
			progressBar.setVisibility(View.GONE);

			content.setFocusable(false);			
			// The top container's background is a file in the unzipped folder named by the
			// configuration's title, and it is used only if that file exists.
			File fileBackground = new File(getSherlockActivity().getFilesDir() + "/unzipped/", this.config.getTitle());
			if (fileBackground.exists()) {
				blogDetailsTopContainer.setBackgroundDrawable(Drawable.createFromPath(fileBackground.getAbsolutePath()));
			}	
		}
	}

	/**
	 * Re-applies the item to the views; onActivityCreated calls it once the arguments,
	 * configuration and date formats are ready.
	 */
	public void refresh() {
		setData();
	}
}
