/*
 * Builds each REST call in three layers: a public method picks the path, HTTP method, body and an
 * Answer; sendForUser prefixes the cached user's selfURI and token; send wraps everything in a
 * Request and runs it as a RESTTask. When the task completes, send sorts the Response into exactly
 * one of the Answer's three methods, and each public method's Answer forwards that to the matching
 * callback method. login overrides Answer.parse to fill a UserDBEntry by hand.
 */
package com.valtazo.RESTLayer;

import android.content.Context;
import android.net.Uri;

import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.cache.persistence.SettingsDBEntry;
import com.valtazo.RESTLayer.cache.persistence.UserDBEntry;
import com.valtazo.RESTLayer.callbacks.AddEventsCallback;
import com.valtazo.RESTLayer.callbacks.AddGoalCallback;
import com.valtazo.RESTLayer.callbacks.AddReminderCallback;
import com.valtazo.RESTLayer.callbacks.DeleteGoalCallback;
import com.valtazo.RESTLayer.callbacks.DeleteReminderCallback;
import com.valtazo.RESTLayer.callbacks.GetEventsCallback;
import com.valtazo.RESTLayer.callbacks.GetGoalsCallback;
import com.valtazo.RESTLayer.callbacks.GetRemindersCallback;
import com.valtazo.RESTLayer.callbacks.LoginCallback;
import com.valtazo.RESTLayer.callbacks.ModifyGoalCallback;
import com.valtazo.RESTLayer.callbacks.ModifyReminderCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.JSONMarshaller;
import com.valtazo.RESTLayer.marshalling.model.Event;
import com.valtazo.RESTLayer.marshalling.model.Events;
import com.valtazo.RESTLayer.marshalling.model.Goal;
import com.valtazo.RESTLayer.marshalling.model.Goals;
import com.valtazo.RESTLayer.marshalling.model.Link;
import com.valtazo.RESTLayer.marshalling.model.Methods;
import com.valtazo.RESTLayer.marshalling.model.Reminder;
import com.valtazo.RESTLayer.marshalling.model.Reminders;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The user's side of the aggregator server: signing in, events, goals and reminders. Every call sends
 * one request through RESTTasks, to the entry point stored under AG_ENTRY_POINT or below the cached
 * user's selfURI with the user's token, and answers on its callback: success with the parsed body,
 * HTTPError for a status other than 200, Error when the request or the parsing fails.
 */
public class UserManager {

	/**
	 * Created lazily on first getInstance; the object keeps no state of its own, so every caller
	 * shares one.
	 */
	private static UserManager instance;

	public static UserManager getInstance() {
		if (instance == null)
			instance = new UserManager();
		return instance;
	}

	protected UserManager() {
	}

	/** What a call does with the answer; type is the bean the body is parsed into (null: not read). */
	abstract static class Answer<T> {
		/**
		 * A null type makes parse return null without reading the body, which the add, modify and
		 * delete calls use since they only need to know the call succeeded.
		 */
		final Class<T> type;

		Answer(Class<T> type) {
			this.type = type;
		}

		T parse(String body) throws Exception {
			// A body parsed with Goals.class, e.g., becomes a Goals bean via JSONMarshaller; an
			// empty or non-JSON body throws here and send routes it to error.
			return type == null ? null : JSONMarshaller.fromJSON(new JSONObject(body), type);
		}

		abstract void success(T body);

		abstract void httpError(HTTPException exception);

		abstract void error(Exception exception);
	}

	static String entryPoint(Context ctx) {
		SettingsDBEntry s = new Settings(ctx).getSettingFromKey(Settings.Keys.AGGREGATOR_ENTRY_POINT);
		// Null when the setting has not been stored.
		return s == null ? null : s.value1;
	}

	/** Sends one request; token (when not null) goes in the Authorization header, body as JSON. */
	static <T> void send(String url, Methods method, String token, Object body, final Answer<T> answer) {
		Request req = new Request();
		Link link = new Link();
		link.setHref(url);
		link.setMethod(method);
		req.setLink(link);
		req.headers = new HashMap<String, List<String>>();
		// Every request declares a JSON body type, including GET and DELETE without a body.
		req.headers.put("Content-Type", Arrays.asList("application/json"));
		if (token != null)
			req.headers.put("Authorization", Arrays.asList(token));
		try {
			// A JSONObject is sent as it is; any other object goes through JSONMarshaller.toJSON,
			// and a marshalling failure reports error with no request made.
			if (body != null)
				req.body = (body instanceof JSONObject ? (JSONObject) body : JSONMarshaller.toJSON(body)).toString();
		} catch (Exception e) {
			answer.error(e);
			return;
		}
		RESTTasks.getInstance().new RESTTask(req, RESTTasks.getInstance().new RestTaskCallback() {
			@Override
			public void onTaskComplete(Response response) {
				HTTPException ex = response.getException();
				// A status code of -1 marks a failure without an HTTP status and goes to error
				// like a parse failure, while any real status reaches httpError.
				if (ex != null && ex.getStatusCode() != -1) {
					answer.httpError(ex);
					return;
				}
				T parsed = null;
				try {
					// Rethrowing the -1 exception lets one catch handle it and parsing failures
					// alike.
					if (ex != null)
						throw ex;
					parsed = answer.parse(response.getBody());
				} catch (Exception e) {
					answer.error(e);
					return;
				}
				// success runs outside the try, so an exception thrown by the caller's callback is
				// not reported again as error.
				answer.success(parsed);
			}
		}).execute();
	}

	/** Sends one request to the cached user's selfURI + path with the user's token. */
	static <T> void sendForUser(Context ctx, String path, Methods method, Object body, Answer<T> answer) {
		UserDBEntry user = new UserDBEntry(ctx);
		// The path is appended to selfURI as given, e.g. selfURI plus "/goals/7" when modifyGoal
		// gets a goal with id 7.
		send(user.selfURI + path, method, user.token, body, answer);
	}

	/** Success hands a UserDBEntry filled from the answer; saving it is the caller's job. */
	public void login(final Context ctx, String email, String password, final LoginCallback cb) {
		JSONObject credentials = new JSONObject();
		try {
			credentials.put("email", email).put("password", password);
		} catch (Exception e) {
			cb.onLoginError(e);
			return;
		}
		// The credentials go as a plain JSONObject, which send passes through without the
		// marshaller, and with no Authorization header since the token is null.
		send(entryPoint(ctx) + "/login", Methods.POST, null, credentials, new Answer<UserDBEntry>(null) {
			UserDBEntry parse(String body) throws Exception {
				JSONObject json = new JSONObject(body);
				UserDBEntry user = new UserDBEntry(ctx);
				// id, token and selfURI are required: getString throws when one is missing, which
				// reaches onLoginError; the other fields fall back to null.
				user.aggregatorID = json.getString("id");
				user.token = json.getString("token");
				user.selfURI = json.getString("selfURI");
				user.firstName = json.optString("firstName", null);
				user.lastName = json.optString("lastName", null);
				user.eMail = json.optString("email", null);
				user.expire = json.optString("expire", null);
				user.condition = json.optString("condition", null);
				user.dateOfBirth = json.optString("dateOfBirth", null);
				return user;
			}

			void success(UserDBEntry user) { cb.onLoginSuccess(user); }
			void httpError(HTTPException e) { cb.onLoginHTTPError(e); }
			void error(Exception e) { cb.onLoginError(e); }
		});
	}

	/** The events matching the example's label, type and a window [startTime, endTime) on their start. */
	public void getEventsByExample(Context ctx, Event example, final GetEventsCallback cb) {
		// Each null field of the example adds nothing, and the first present one starts with "&",
		// which replaceFirst turns into "?", e.g. only label W and type X give "?label=W&type=X".
		// With every field null the path is just "/events".
		String query = param("label", example.getLabel()) + param("type", example.getType())
				+ param("startTime", example.getStartTime()) + param("endTime", example.getEndTime());
		sendForUser(ctx, "/events" + query.replaceFirst("^&", "?"), Methods.GET, null, new Answer<Events>(Events.class) {
			void success(Events body) { cb.onGetEventsSuccess(body); }
			void httpError(HTTPException e) { cb.onGetEventsHTTPError(e); }
			void error(Exception e) { cb.onGetEventsError(e); }
		});
	}

	private static String param(String name, String value) {
		// Uri.encode escapes reserved characters in the value, e.g. a space becomes %20, so times
		// with "+" or ":" arrive intact.
		return value == null ? "" : "&" + name + "=" + Uri.encode(value);
	}

	public void addEvents(Context ctx, Events events, final AddEventsCallback cb) {
		// All the events go in one POST, and the answer body is not parsed.
		sendForUser(ctx, "/events", Methods.POST, events, new Answer<Object>(null) {
			void success(Object body) { cb.onAddEventsSuccess(); }
			void httpError(HTTPException e) { cb.onAddEventsHTTPError(e); }
			void error(Exception e) { cb.onAddEventsError(e); }
		});
	}

	public void getGoals(Context ctx, final GetGoalsCallback cb) {
		sendForUser(ctx, "/goals", Methods.GET, null, new Answer<Goals>(Goals.class) {
			void success(Goals body) { cb.onGetGoalsSuccess(body); }
			void httpError(HTTPException e) { cb.onGetGoalsHTTPError(e); }
			void error(Exception e) { cb.onGetGoalsError(e); }
		});
	}

	public void addGoals(Context ctx, Goals goals, final AddGoalCallback cb) {
		sendForUser(ctx, "/goals", Methods.POST, goals, new Answer<Object>(null) {
			void success(Object body) { cb.onAddGoalSuccess(); }
			void httpError(HTTPException e) { cb.onAddGoalHTTPError(e); }
			void error(Exception e) { cb.onAddGoalError(e); }
		});
	}

	public void modifyGoal(Context ctx, Goal goal, final ModifyGoalCallback cb) {
		// The id goes in the path and the whole goal as the PUT body.
		sendForUser(ctx, "/goals/" + goal.getId(), Methods.PUT, goal, new Answer<Object>(null) {
			void success(Object body) { cb.onModifyGoalSuccess(); }
			void httpError(HTTPException e) { cb.onModifyGoalHTTPError(e); }
			void error(Exception e) { cb.onModifyGoalError(e); }
		});
	}

	public void deleteGoal(Context ctx, Goal goal, final DeleteGoalCallback cb) {
		sendForUser(ctx, "/goals/" + goal.getId(), Methods.DELETE, null, new Answer<Object>(null) {
			void success(Object body) { cb.onDeleteGoalSuccess(); }
			void httpError(HTTPException e) { cb.onDeleteGoalHTTPError(e); }
			void error(Exception e) { cb.onDeleteGoalError(e); }
		});
	}

	public void getReminders(Context ctx, final GetRemindersCallback cb) {
		sendForUser(ctx, "/reminders", Methods.GET, null, new Answer<Reminders>(Reminders.class) {
			void success(Reminders body) { cb.onGetRemindersSuccess(body); }
			void httpError(HTTPException e) { cb.onGetRemindersHTTPError(e); }
			void error(Exception e) { cb.onGetRemindersError(e); }
		});
	}

	public void addReminders(Context ctx, Reminders reminders, final AddReminderCallback cb) {
		sendForUser(ctx, "/reminders", Methods.POST, reminders, new Answer<Object>(null) {
			void success(Object body) { cb.onAddReminderSuccess(); }
			void httpError(HTTPException e) { cb.onAddReminderHTTPError(e); }
			void error(Exception e) { cb.onAddReminderError(e); }
		});
	}

	public void modifyReminder(Context ctx, Reminder reminder, final ModifyReminderCallback cb) {
		// Same shape as modifyGoal: the id in the path, the whole reminder as the body.
		sendForUser(ctx, "/reminders/" + reminder.getId(), Methods.PUT, reminder, new Answer<Object>(null) {
			void success(Object body) { cb.onModifyReminderSuccess(); }
			void httpError(HTTPException e) { cb.onModifyReminderHTTPError(e); }
			void error(Exception e) { cb.onModifyReminderError(e); }
		});
	}

	public void deleteReminder(Context ctx, Reminder reminder, final DeleteReminderCallback cb) {
		// DELETE sends no body, so only the id in the path names the reminder.
		sendForUser(ctx, "/reminders/" + reminder.getId(), Methods.DELETE, null, new Answer<Object>(null) {
			void success(Object body) { cb.onDeleteReminderSuccess(); }
			void httpError(HTTPException e) { cb.onDeleteReminderHTTPError(e); }
			void error(Exception e) { cb.onDeleteReminderError(e); }
		});
	}
}
