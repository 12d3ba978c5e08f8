/*
 * A screen that lists the comments of one Content item and lets the user post, reply to, report
 * and delete them. load() fetches the user's avatar and then pages of comments as JSON, which are
 * appended to commentList, deduplicated and sorted. setUpList() binds that list to the
 * RecyclerView once and adds a scroll listener that asks for the next page. In preview mode the
 * fragment shows a single page, fades out its bottom and opens the full screen on tap. Posting,
 * reporting and deleting each send a multipart request and share one ProgressDialog, which is only
 * created in init().
 */
package io.utk.ui.features.comments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.common.OnEndReachedScrollListener;
import io.utk.common.Toast;
import io.utk.common.glide.GlideApp;
import io.utk.content.model.Content;
import io.utk.creator.skin.R;
import io.utk.ui.features.authentication.JoinNowDialog;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * The same class serves as a compact embedded preview and as a full screen, switched by isPreview.
 * It also handles clicks on the compose area.
 */
public class CommentListFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * When true, no action bar is set up, the background is the light card colour, paging is off
	 * and tapping a comment opens a full, non-preview instance.
	 */
	private boolean isPreview;
	/**
	 * When null, loadComments, composeComment, reportComment and deleteComment all return without
	 * doing anything.
	 */
	private Content content;

	/**
	 * Reused by the post, report and delete requests; Ion drives it through progressDialog(...)
	 * and each callback cancels it.
	 */
	private ProgressDialog progressDialog;

	private ImageView           ivAvatar;
	private TextView            tvError;
	private ProgressBar         progressBar;
	private View                viewCompose;
	private RecyclerView        recyclerView;
	private CommentsAdapter     adapter;
	private View                fadeOutOverlayView;

	/**
	 * The adapter is built from this list; loads and posts change it in place and then call
	 * notifyDataSetChanged or setUpList.
	 */
	private ArrayList<Comment> commentList = new ArrayList<>();

	/**
	 * Set by the scroll listener before a next-page request and cleared when a page arrives or a
	 * later page fails, so end-of-scroll events can't start overlapping requests.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Number of the last page requested; raised before each request and lowered again when a later
	 * page fails.
	 */
	private int     currentPage   = 0;

	/**
	 * Fields are set directly rather than through arguments, so after recreation they come back
	 * only through onSaveInstanceState and onCreate.
	 */
	public static CommentListFragment newInstance(Content content, boolean isPreview)
	{
		CommentListFragment fragment = new CommentListFragment();
		fragment.isPreview = isPreview;
		fragment.content = content;
		return fragment;
	}

	@Override
	public void initActionBar()
	{
		if (!isPreview)
		{
			super.initActionBar();
		}
	}

	@Override
	public int actionBarColor()
	{
		// Falls back to a fixed colour when no content is set; otherwise the colour depends on the
		// content type.
		return content == null ? -12876154 : getColor(content.getContentType());
	}

	@Override
	public CharSequence actionBarTitle()
	{
		return getSafeString(R.string.generic_comments);
	}

	@Override
	public CharSequence actionBarSubTitle()
	{
		return content == null ? "" : content.getName();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A fresh instance keeps the values given by newInstance.
		if (savedInstanceState == null)
			return;

		// The type check before the cast means a missing or foreign value leaves content as it
		// was.
		if (savedInstanceState.containsKey("CommentListFragment:content") && savedInstanceState.getSerializable("CommentListFragment:content") != null && savedInstanceState.getSerializable("CommentListFragment:content") instanceof Content)
			content = (Content) savedInstanceState.getSerializable("CommentListFragment:content");
		if (savedInstanceState.containsKey("CommentListFragment:isPreview"))
			isPreview = savedInstanceState.getBoolean("CommentListFragment:isPreview");

		// With restored comments, loadComments shows them at once and then fetches page 1 again;
		// the new page goes through the same dedup and sort step.
		if (savedInstanceState.containsKey("CommentListFragment:comments") && savedInstanceState.getParcelableArrayList("CommentListFragment:comments") != null)
			commentList = savedInstanceState.getParcelableArrayList("CommentListFragment:comments");
	}

	@Override
	public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.layout_comment_list, container, false);

		// Shown by compose, report and delete; not cancellable, so the user waits for each request
		// to finish.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgress(0);

		ivAvatar = (ImageView) view.findViewById(io.utk.R.id.layout_comment_list_iv_avatar);

		viewCompose = view.findViewById(io.utk.R.id.layout_comment_list_create_clickable_area);
		// Clicks reach onClick, which starts a top-level comment.
		viewCompose.setOnClickListener(this);

		tvError = (TextView) view.findViewById(io.utk.R.id.layout_comment_list_tv_error);
		progressBar = (ProgressBar) view.findViewById(io.utk.R.id.layout_comment_list_progress_bar);
		recyclerView = (RecyclerView) view.findViewById(io.utk.R.id.layout_comment_list_recycler_view);
		fadeOutOverlayView = view.findViewById(io.utk.R.id.layout_comment_list_fade_out_overlay);

		if (isPreview)
		{
			view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.cardview_light_background));
		}
		else
		{
			view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.layout_background));

			// Only the full screen gets side margins; top and bottom padding are kept as they are.
			int margin = getResources().getDimensionPixelSize(R.dimen.layout_margin);
			recyclerView.setPadding(margin, recyclerView.getPaddingTop(), margin, recyclerView.getPaddingBottom());
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("CommentListFragment:isPreview", isPreview);
		outState.putSerializable("CommentListFragment:content", content);
		// Saves at most 25 comments: with 60 loaded, subList(0, 25) is stored; with 10, subList(0,
		// 10).
		outState.putParcelableArrayList("CommentListFragment:comments", new ArrayList<>(commentList.subList(0, Math.min(commentList.size(), 25))));
	}

	@Override
	public void onClick(View view)
	{
		super.onClick(view);

		// A null parent makes composeComment post a top-level comment rather than a reply.
		if (view.getId() == viewCompose.getId())
			composeComment(null);
	}

	@Override
	public boolean needsFailureLayout()
	{
		return false; // We'll handle failures
	}

	@Override
	public void load()
	{
		// The avatar is loaded independently of the comments, so it appears even if the comment
		// request fails.
		loadUserAvatar();
		loadComments();
	}

	private void loadUserAvatar()
	{
		// Without a current user the blank avatar drawable is shown instead of a remote image.
		if (utkActivity.currentUser != null)
		{
			GlideApp.with(ivAvatar)
					.load(utkActivity.currentUser.getAvatarUrl())
					.placeholder(R.drawable.ic_blank_avatar)
					.error(R.drawable.ic_blank_avatar)
					.centerCrop()
					.into(ivAvatar);
		}
		else
		{
			GlideApp.with(this)
					.load(R.drawable.ic_blank_avatar)
					.centerCrop()
					.into(ivAvatar);
		}
	}

	private void loadComments()
	{
		if (!isLiving())
			return;

		if (content == null)
			return;

		// At API_STATUS 2 or more no request is sent; only the heavy-load message is shown.
		if (utkActivity.utkApplication.API_STATUS >= 2)
		{
			showError(getString(R.string.failure_heavy_load_body));
			return;
		}

		// Shows comments already held, such as restored ones, before the network answer arrives.
		if (commentList != null && commentList.size() > 0)
			setUpList();

		// The spinner replaces the list on a first load; while paging (isLoadingMore true,
		// currentPage at least 1) the list stays visible.
		if (!isLoadingMore || currentPage == 0)
			showLoading();

		// Raised before the URL is built, so the first request asks for page 1.
		currentPage++;

		// The creator of the content always gets fresh, uncached comments
		boolean isCreator = utkActivity.currentUser != null && content.getCreatorUid() == utkActivity.currentUser.getUid();

		// The second getUrl flag is false only when API_STATUS is 0 and the user created the
		// content. The format fills in content type, content id and page number.
		String url = String.format(Constants.STRING_FORMAT_LOCALE, API.getUrl(API.URL_CONTENT_COMMENTS, utkActivity.utkApplication.API_STATUS >= 1 || !isCreator, true), content.getContentType(), content.getId(), currentPage);

		Builders.Any.B ionBuilder = Ion.with(getActivity()).load(url);
		// Together with the flag above, the creator's request bypasses Ion's cache.
		if (isCreator)
			ionBuilder.noCache();

		ionBuilder.asString().setCallback(new FutureCallback<String>()
		{
			@DebugLog
			@Override
			public void onCompleted(Exception exception, String result)
			{
				// The fragment may have gone away while the request was in flight.
				if (!isLiving())
					return;

				if (exception == null && !TextUtils.isEmpty(result))
				{
					try
					{
						JSONObject jsonObject = new JSONObject(result);

						// Only success 1 with code 200 counts as data. Any other answer on page 1
						// shows the "none found" message.
						if (jsonObject.getInt("success") == 1 && jsonObject.getInt("code") == 200)
						{
							JSONArray assets = jsonObject.getJSONArray("comments");

							// Required fields use get* and throw JSONException when missing;
							// parent, depth and points use opt* and become 0 when absent.
							for (int i = 0; i < assets.length(); i++)
							{
								JSONObject jsonComment = assets.getJSONObject(i);

								commentList.add(new Comment(
										content,
										jsonComment.getLong("id"),
										jsonComment.getLong("authorUid"),
										jsonComment.getInt("authorRank"),
										jsonComment.getString("authorName"),
										jsonComment.getString("avatar"),
										jsonComment.getString("comment"),
										jsonComment.optLong("parent"),
										jsonComment.optInt("depth"),
										jsonComment.optInt("points"),
										NumberUtils.getMillisecondsFromTimestamp(jsonComment.getString("posted")),
										NumberUtils.getMillisecondsFromTimestamp(jsonComment.getString("updated"))
								));
							}

							// Pages can overlap with comments already held, such as restored ones,
							// so duplicates are removed and the whole list is re-sorted with
							// Comment.CommentComparator.
							Helper.removeDuplicates(commentList);
							Collections.sort(commentList, new Comment.CommentComparator());

							// Page 1 builds the list and adapter; later pages only refresh the
							// existing adapter.
							if (currentPage == 1)
								setUpList();
							else if (adapter != null)
								adapter.notifyDataSetChanged();

							// Lets the scroll listener ask for the next page.
							isLoadingMore = false;
						}
						else if (currentPage == 1)
						{
							showError(getSafeString(R.string.content_comments_none_found));
						}
					}
					catch (JSONException e)
					{
						LogUtils.log(CommentListFragment.class, "Failed to get Comment List.", e);
						if (currentPage == 1)
							showError(e.getLocalizedMessage());
						else
						{
							// Rolling back lets the next scroll retry the same page: if page 3
							// fails, currentPage returns to 2 and the next request asks for 3
							// again.
							currentPage--;
							isLoadingMore = false;
						}
					}
				}
				else
				{
					LogUtils.log(CommentListFragment.class, "Failed to get Comment list.", exception);
					if (currentPage == 1)
						showError(exception != null ? exception.getMessage() : "No Error Message.");
					else
					{
						currentPage--;
						isLoadingMore = false;
					}
				}
			}
		});
	}

	/**
	 * Called after the first page and after restoring or posting. It creates the adapter and the
	 * scroll wiring only once, so repeated calls just refresh visibility.
	 */
	private void setUpList()
	{
		if (!isLiving())
			return;

		// An empty list shows "none found" instead of an empty RecyclerView.
		if (commentList.size() == 0)
		{
			showError(getSafeString(R.string.content_comments_none_found));
			return;
		}

		// The overlay is shown when a preview holds 25 or more comments and the overlay is hidden.
		// Otherwise a visible overlay is hidden.
		if (isPreview && commentList.size() >= 25 && fadeOutOverlayView.getVisibility() == View.GONE)
		{
			ViewCompat.setBackground(fadeOutOverlayView, Helper.getFadedOutGradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM,
					getResources().getColor(R.color.cardview_light_background)
			));
			fadeOutOverlayView.setVisibility(View.VISIBLE);
		}
		else if (fadeOutOverlayView.getVisibility() == View.VISIBLE)
		{
			fadeOutOverlayView.setVisibility(View.GONE);
		}

		if (adapter == null)
		{
			adapter = new CommentsAdapter(commentList);

			// Runs for each tapped comment and builds an action menu.
			adapter.setClickListener(new Function1<Comment, Unit>()
			{
				@Override
				public Unit invoke(final Comment comment)
				{
					if (!isLiving())
						return null;

					// In preview a tap opens the full, non-preview comment screen for the same
					// content.
					if (isPreview)
					{
						utkActivity.switchFragments(newInstance(content, false));
						return null;
					}

					// Menu order must match the switch below: 0 is the author's profile, 1 is
					// reply, 2 is report and 3 is delete.
					ArrayList<String> items = new ArrayList<>();
					items.add(comment.getAuthorName());
					items.add(getString(R.string.content_comments_reply));
					items.add(getString(R.string.generic_report));

					LoggedInUser loggedInUser = null;
					if (utkActivity.loggedInUsers != null)
					{
						for (LoggedInUser u : utkActivity.loggedInUsers)
						{
							// The first logged-in account that wrote the comment or has rank 8 or
							// more is picked; only then is Delete added as item 3, so finalUser is
							// non-null whenever case 3 is reached.
							if (u.getUid() == comment.getAuthorUid() || u.getRank() >= 8)
							{
								loggedInUser = u;
								items.add(getString(R.string.generic_delete));
								break;
							}
						}
					}

					final LoggedInUser finalUser = loggedInUser;

					new AlertDialog.Builder(getActivity())
							.setCancelable(true)
							.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// With no account at all, any choice opens the join dialog
									// instead of acting.
									if (utkActivity.currentUserAccount == null && utkActivity.utkAccounts.length == 0)
									{
										new JoinNowDialog(utkActivity).show();
									}
									else
									{
										switch (which)
										{
											case 0:
												// Opens the author's content tabs, tagged with the
												// author's uid as a string.
												utkActivity.switchFragments(UserContentTabs.newInstance(comment.getAuthorUid(), comment.getAuthorName()), Long.toString(comment.getAuthorUid()), true);
												break;
											case 1:
												composeComment(comment);
												break;
											case 2:
												reportComment(comment);
												break;
											case 3:
												// An empty reason lets deleteComment decide whether
												// to ask a moderator for a removal reason first.
												deleteComment(finalUser, comment, "");
												break;
										}
									}
								}
							}).show().setCanceledOnTouchOutside(true);

					return null;
				}
			});
		}

		// Scroll and layout wiring happen only once, while the RecyclerView still has no adapter
		// or layout manager.
		if (recyclerView.getAdapter() == null || recyclerView.getLayoutManager() == null)
		{

			NestedScrollView nestedScrollView = (NestedScrollView) getView().findViewById(io.utk.R.id.layout_comment_list_nested_scroll_view);

			nestedScrollView.setOnScrollChangeListener(new OnEndReachedScrollListener()
			{
				@Override
				public void onEndReached()
				{
					// A preview never loads more than its first page.
					if (isPreview)
						return;

					// Fewer than a full page means there is nothing more to load
					if (commentList != null && commentList.size() < 25)
						return;

					if (!isLoadingMore)
					{
						LogUtils.log(CommentListFragment.class, "Attempting to load more items.");
						// Set before loadComments so the loading spinner is skipped and further
						// end events are ignored until the page arrives.
						isLoadingMore = true;
						loadComments();
					}
				}
			});

			LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
			recyclerView.setLayoutManager(layoutManager);
			// Item heights vary with comment length.
			recyclerView.setHasFixedSize(false);
			recyclerView.setAdapter(adapter);
		}

		hideLoading();
	}

	@Override
	public void showError(String errorMessage)
	{
		// The spinner is always hidden; an empty message shows the list instead of the error text.
		progressBar.setVisibility(View.GONE);

		if (TextUtils.isEmpty(errorMessage))
		{
			tvError.setText("");
			tvError.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
		else
		{
			tvError.setText(errorMessage);
			tvError.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}
	}

	private void showLoading()
	{
		// Relies on content being non-null, which loadComments has already checked.
		setProgressWheelColor(getColor(content.getContentType()));
		tvError.setVisibility(View.GONE);
		recyclerView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideLoading()
	{
		tvError.setVisibility(View.GONE);
		recyclerView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	private void composeComment(final Comment parentComment)
	{
		if (!isLiving())
			return;

		if (content == null)
			return;

		// Posting needs an account; without one the join dialog is shown.
		if (utkActivity.currentUserAccount == null || utkActivity.utkAccounts == null || utkActivity.utkAccounts.length == 0)
		{
			new JoinNowDialog(utkActivity).show();
			return;
		}

		final TextInputLayout ilComment = new TextInputLayout(getActivity());
		TextInputEditText etComment = new TextInputEditText(getActivity());
		ilComment.addView(etComment);
		ilComment.setHint(getString(R.string.content_comments_post_input_hint));
		ilComment.getEditText().setText(parentComment == null ? "" : "@" + parentComment.getAuthorName() + " ");
		// Puts the cursor after the prefilled "@author " text.
		ilComment.getEditText().setSelection(ilComment.getEditText().getText().length());

		new CustomDialog.Builder(getActivity())
				.setTitle(R.string.content_comments_post_input_hint)
				.setPositiveText(R.string.generic_ok)
				.setPositiveColor(getColor(content.getContentType()))
				.setNegativeText(getString(R.string.generic_cancel))
				.setCustomView(ilComment)
				.setClickListener(new CustomDialog.ClickListener()
				{
					@Override
					public void onConfirmClick(DialogInterface dialog)
					{
						// Checked again on confirm because state can change while the dialog is
						// open.
						if (!isLiving() || content == null || utkActivity.currentUser == null)
							return;

						if (Helper.isEmpty(ilComment))
						{
							Toast.makeText(getActivity(), R.string.content_comments_post_error_empty, android.widget.Toast.LENGTH_LONG).show();
							return;
						}

						// The trimmed text is checked by Helper.checkLength against the bounds 4
						// and 1024, the same numbers shown in the error toast.
						if (!Helper.checkLength(ilComment.getEditText().getText().toString().trim(), 4, 1024))
						{
							Toast.makeText(getActivity(), getString(R.string.content_comments_post_error_length, 4, 1024), android.widget.Toast.LENGTH_LONG).show();
							return;
						}

						final String commentString = ilComment.getEditText().getText().toString().trim();
						LogUtils.log(CommentListFragment.class, "Submitting comment: " + commentString);

						progressDialog.setMessage(getString(R.string.content_comments_post_progress));
						progressDialog.show();

						// Sends the text, the parent id (0 for a top-level comment), the user's
						// uid and token.
						Ion.with(getActivity()).load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_COMMENT_CREATE, content.getContentType(), content.getId()))
								.progressDialog(progressDialog)
								.setMultipartParameter("comment", commentString)
								.setMultipartParameter("parent", Long.toString(parentComment == null ? 0 : parentComment.getId()))
								.setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
								.setMultipartParameter("token", utkActivity.currentUser.getToken())
								.asString()
								.setCallback(new FutureCallback<String>()
								{
									@DebugLog
									@Override
									public void onCompleted(Exception exception, String result)
									{
										if (!isLiving())
											return;

										// Closed before the result is handled so error alerts are
										// not hidden behind it.
										if (progressDialog != null && progressDialog.isShowing())
											progressDialog.cancel();

										if (exception == null && !TextUtils.isEmpty(result))
										{
											try
											{
												JSONObject jsonObject = new JSONObject(result);

												// Code 201 means the comment was created. It is
												// inserted at the top with the server's id, the
												// current user's details, depth 0, points 0 and the
												// current time, without re-sorting.
												if (jsonObject.getInt("success") == 1 && jsonObject.getInt("code") == 201)
												{
													Toast.makeText(getActivity(), R.string.content_comments_post_success, android.widget.Toast.LENGTH_SHORT).show();

													if (commentList == null)
														commentList = new ArrayList<>();

													commentList.add(0, new Comment(
															content,
															jsonObject.getLong("id"),
															utkActivity.currentUser.getUid(),
															utkActivity.currentUser.getRank(),
															utkActivity.currentUser.getName(),
															String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, utkActivity.currentUser.getUid()),
															commentString,
															parentComment == null ? 0 : parentComment.getId(),
															0,
															0,
															System.currentTimeMillis(),
															System.currentTimeMillis()
													));

													// If no adapter exists yet, for example after a
													// "none found" first load, setUpList builds the list
													// around the new comment.
													if (adapter != null)
														adapter.notifyDataSetChanged();
													else
														setUpList();
												}
												else if (jsonObject.getInt("success") == 0 && jsonObject.getInt("code") == 429)
													Toast.makeText(getActivity(), R.string.content_comments_post_error_rate_limit, android.widget.Toast.LENGTH_LONG).show();
												else
													Helper.showErrorAlert(getActivity(), jsonObject.getString("message") + "\n\nCode: " + jsonObject.getString("code"), null, true);
											}
											catch (JSONException e)
											{
												LogUtils.log(CommentListFragment.class, getString(R.string.content_comments_post_error), e);
												Helper.showErrorAlert(getActivity(), e.getLocalizedMessage(), e, true);
											}
										}
										else
										{
											LogUtils.log(CommentListFragment.class, getString(R.string.content_comments_post_error), exception);
											Helper.showErrorAlert(getActivity(), exception != null ? exception.getMessage() : "No Error Message.", exception, true);
										}
									}
								});
					}

					@Override
					public void onCancelClick(DialogInterface dialog)
					{

					}
				})
				.show();
	}

	/**
	 * Sends a report for one comment with the current user's uid and token; the list itself is not
	 * changed.
	 */
	private void reportComment(final Comment comment)
	{
		if (!isLiving())
			return;

		if (content == null)
			return;

		// Reporting needs both an account and a current user; otherwise the join dialog is shown.
		if (utkActivity.currentUserAccount == null || utkActivity.currentUser == null)
		{
			new JoinNowDialog(utkActivity).show();
			return;
		}

		progressDialog.setMessage(getString(R.string.content_comments_report_progress));
		progressDialog.show();

		Ion.with(getActivity()).load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_COMMENT_REPORT, content.getContentType(),
				content.getId(), comment.getId()))
				.progressDialog(progressDialog)
				.setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
				.setMultipartParameter("token", utkActivity.currentUser.getToken())
				.asString()
				.setCallback(new FutureCallback<String>()
				{
					@Override
					public void onCompleted(Exception exception, String result)
					{
						if (!isLiving())
							return;

						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.cancel();

						if (exception == null && !TextUtils.isEmpty(result))
						{
							try
							{
								JSONObject jsonObject = new JSONObject(result);

								// Only success 1 with code 200 counts as reported; anything else
								// shows the server message and code.
								if (jsonObject.getInt("success") == 1 && jsonObject.getInt("code") == 200)
									Toast.makeText(getActivity(), R.string.content_comments_report_success, android.widget.Toast.LENGTH_SHORT).show();
								else
									Helper.showErrorAlert(getActivity(), jsonObject.getString("message") + "\n\nCode: " + jsonObject.getString("code"), null, true);
							}
							catch (JSONException e)
							{
								LogUtils.log(CommentListFragment.class, "Failed to report comment", e);
								Helper.showErrorAlert(getActivity(), e.getLocalizedMessage(), e, true);
							}
						}
						else
						{
							LogUtils.log(CommentListFragment.class, "Failed to report comment", exception);
							Helper.showErrorAlert(getActivity(), exception != null ? exception.getMessage() : "No Error Message.", exception, true);
						}
					}
				});
	}

	/**
	 * Works in two rounds. A moderator (rank 8 or more) deleting someone else's comment with no
	 * reason first gets a reason dialog, and picking a reason calls this method again with it. The
	 * author's own delete, or a call with a reason, goes straight to the request.
	 */
	private void deleteComment(final LoggedInUser user, final Comment comment, final String reason)
	{
		if (!isLiving())
			return;

		if (content == null)
			return;

		if (comment.getAuthorUid() != user.getUid() && user.getRank() >= 8 && TextUtils.isEmpty(reason))
		{
			final String[] REASONS = getResources().getStringArray(R.array.removal_reasons_comments);

			View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_moderate_content, null);

			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle("Click on a reason to remove it")
					.setView(layout)
					.create();

			// Optional free text that is added to the chosen reason.
			final EditText etReason = (EditText) layout.findViewById(io.utk.R.id.dialog_moderate_content_et_message);

			final ListView listView = (ListView) layout.findViewById(io.utk.R.id.dialog_moderate_content_list);
			listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, REASONS));
			listView.setOnItemClickListener(new ListView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
				{
					dialog.cancel();

					// Example: picking "Spam" with the note "repeat" sends "Spam\nrepeat"; with an
					// empty note only "Spam" is sent.
					String removalReason = REASONS[i];

					if (!TextUtils.isEmpty(etReason.getText().toString().trim()))
						removalReason += "\n" + etReason.getText().toString().trim();

					LogUtils.log(CommentListFragment.class, "Comment removal reason: " + removalReason);

					// The reason is now non-empty, so this second call skips the dialog and sends
					// the request.
					deleteComment(user, comment, removalReason);
				}
			});

			dialog.show();

			return;
		}

		progressDialog.setMessage(getString(R.string.content_comments_delete_progress));
		progressDialog.show();

		// The request uses the chosen user's uid and token, not necessarily those of the current
		// user.
		Ion.with(getActivity()).load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_COMMENT_DELETE, content.getContentType(),
				content.getId(), comment.getId()))
				.progressDialog(progressDialog)
				.setMultipartParameter("reason", reason)
				.setMultipartParameter("me", Long.toString(user.getUid()))
				.setMultipartParameter("token", user.getToken())
				.asString()
				.setCallback(new FutureCallback<String>()
				{
					@DebugLog
					@Override
					public void onCompleted(Exception exception, String result)
					{
						if (!isLiving())
							return;

						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.cancel();

						if (exception == null && !TextUtils.isEmpty(result))
						{
							try
							{
								JSONObject jsonObject = new JSONObject(result);

								// On success only a toast is shown; the deleted comment stays in
								// commentList until the comments are loaded again.
								if (jsonObject.getInt("success") == 1 && jsonObject.getInt("code") == 200)
									Toast.makeText(getActivity(), R.string.content_comments_delete_success, android.widget.Toast.LENGTH_SHORT).show();
								else
									Helper.showErrorAlert(getActivity(), jsonObject.getString("message") + "\n\nCode: " + jsonObject.getString("code"), null, true);
							}
							catch (JSONException e)
							{
								LogUtils.log(CommentListFragment.class, "Failed to delete comment", e);
								Helper.showErrorAlert(getActivity(), e.getLocalizedMessage(), e, true);
							}
						}
						else
						{
							LogUtils.log(CommentListFragment.class, "Failed to delete comment", exception);
							Helper.showErrorAlert(getActivity(), exception != null ? exception.getMessage() : "No Error Message.", exception, true);
						}
					}
				});
	}
}
