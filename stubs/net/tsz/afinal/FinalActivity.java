/* Stand-in for the afinal library (not served by any registry here): an Activity that injects views. */
package net.tsz.afinal;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.tsz.afinal.annotation.view.ViewInject;

/** After setContentView, fills each @ViewInject field and binds its click method. */
public class FinalActivity extends Activity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Walks the running class and each superclass below FinalActivity, so inherited fields are
		// injected too; afinal reads only the running class's own declared fields.
		for (Class<?> c = getClass(); c != FinalActivity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject != null) {
					inject(field, inject);
				}
			}
		}
	}

	private void inject(Field field, ViewInject inject) {
		View view = findViewById(inject.id());
		try {
			field.setAccessible(true);
			field.set(this, view);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		if (view != null && inject.click().length() > 0) {
			final Method method;
			try {
				method = getClass().getMethod(inject.click(), View.class);
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException(e);
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						method.invoke(FinalActivity.this, v);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			});
		}
	}
}
