/*
 * Two server calls built on UserManager's send helpers and its Answer adapter. addCondition posts
 * the new condition below the user's selfURI and, on success, writes the value the server returns
 * into the cached user and into ConditionsDB before telling the caller. getEducationals queries
 * the aggregator entry point with the condition as a URL-encoded parameter and hands the parsed
 * Educationals back.
 */
package com.valtazo.RESTLayer;

import android.content.Context;
import android.net.Uri;

import com.valtazo.RESTLayer.UserManager.Answer;
import com.valtazo.RESTLayer.cache.persistence.ConditionsDB;
import com.valtazo.RESTLayer.cache.persistence.UserDBEntry;
import com.valtazo.RESTLayer.callbacks.AddConditionCallback;
import com.valtazo.RESTLayer.callbacks.GetEducationalsCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.ClinicalCondition;
import com.valtazo.RESTLayer.marshalling.model.Educationals;
import com.valtazo.RESTLayer.marshalling.model.Methods;

/**
 * The clinical condition of the signed-in user and the educational resources for a condition, on the
 * aggregator server, in the same pattern as UserManager.
 */
public class ConditionManager {

	private static ConditionManager instance;

	public static ConditionManager getInstance() {
		if (instance == null)
			instance = new ConditionManager();
		return instance;
	}

	/**
	 * Protected, so callers go through getInstance.
	 */
	protected ConditionManager() {
	}

	/** On success the condition becomes the cached user's condition and is stored in ConditionsDB. */
	public void addCondition(final Context ctx, String name, String description, final AddConditionCallback cb) {
		ClinicalCondition cc = new ClinicalCondition();
		cc.setValue(name);
		cc.setDescription(description);
		UserManager.sendForUser(ctx, "/conditions", Methods.POST, cc, new Answer<ClinicalCondition>(ClinicalCondition.class) {
			// The cached user is saved before ConditionsDB and the callback, so a caller that
			// reads the user in onAddConditionSuccess sees the new condition.
			void success(ClinicalCondition added) {
				UserDBEntry user = new UserDBEntry(ctx);
				user.condition = added.getValue();
				user.save();
				new ConditionsDB(ctx).newCondition(added, "");
				cb.onAddConditionSuccess();
			}
			void httpError(HTTPException e) { cb.onAddConditionHTTPError(e); }
			void error(Exception e) { cb.onAddConditionError(e); }
		});
	}

	public void getEducationals(Context ctx, String condition, final GetEducationalsCallback cb) {
		// Unlike sendForUser, this path starts at the entry point, but it still sends the cached
		// user's token.
		UserManager.send(UserManager.entryPoint(ctx) + "/educationals?condition=" + Uri.encode(condition), Methods.GET,
				new UserDBEntry(ctx).token, null, new Answer<Educationals>(Educationals.class) {
			void success(Educationals body) { cb.onGetEducationalsSuccess(body); }
			void httpError(HTTPException e) { cb.onGetEducationalsHTTPError(e); }
			void error(Exception e) { cb.onGetEducationalsError(e); }
		});
	}
}
