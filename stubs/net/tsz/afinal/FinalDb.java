/* Stand-in for the afinal library (not served by any registry here): annotation-mapped SQLite access. */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

/**
 * Stores entities in the app's database file dbName. An entity's table is made from its
 * annotations on first use; every value goes in as a parameter.
 */
public class FinalDb {

	private final Context context;
	private final String dbName;

	private FinalDb(Context context, String dbName) {
		this.context = context.getApplicationContext();
		this.dbName = dbName;
	}

	public static FinalDb create(Context context, String dbName) {
		return new FinalDb(context, dbName);
	}

	public void save(Object entity) {
		SQLiteDatabase db = open(entity.getClass());
		try {
			db.insertOrThrow(tableName(entity.getClass()), null, values(entity, true));
		} finally {
			db.close();
		}
	}

	public void update(Object entity) {
		Class<?> clazz = entity.getClass();
		Field id = idField(clazz);
		SQLiteDatabase db = open(clazz);
		try {
			db.update(tableName(clazz), values(entity, false), column(id) + "=?",
					new String[] { String.valueOf(get(id, entity)) });
		} finally {
			db.close();
		}
	}

	public <T> T findById(Object id, Class<T> clazz) {
		List<T> found = query(clazz, column(idField(clazz)) + "=?", new String[] { String.valueOf(id) });
		return found.isEmpty() ? null : found.get(0);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return query(clazz, null, null);
	}

	public void deleteById(Class<?> clazz, Object id) {
		SQLiteDatabase db = open(clazz);
		try {
			db.delete(tableName(clazz), column(idField(clazz)) + "=?", new String[] { String.valueOf(id) });
		} finally {
			db.close();
		}
	}

	private <T> List<T> query(Class<T> clazz, String where, String[] args) {
		List<T> list = new ArrayList<T>();
		SQLiteDatabase db = open(clazz);
		try {
			Cursor cursor = db.query(tableName(clazz), null, where, args, null, null, null);
			try {
				while (cursor.moveToNext()) {
					T entity = clazz.getDeclaredConstructor().newInstance();
					for (Field field : columns(clazz)) {
						int index = cursor.getColumnIndex(column(field));
						if (index >= 0 && !cursor.isNull(index)) {
							field.set(entity, read(cursor, index, field.getType()));
						}
					}
					list.add(entity);
				}
			} finally {
				cursor.close();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			db.close();
		}
		return list;
	}

	/**
	 * Opens the file and issues CREATE TABLE IF NOT EXISTS on every call, and each public method
	 * closes it afterward, unlike afinal, which keeps one helper-managed database open.
	 */
	private SQLiteDatabase open(Class<?> clazz) {
		SQLiteDatabase db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(clazz)).append(" (");
		String sep = "";
		for (Field field : columns(clazz)) {
			sql.append(sep).append(column(field)).append(' ').append(sqlType(field.getType()));
			if (field.isAnnotationPresent(Id.class)) {
				sql.append(" PRIMARY KEY");
			}
			sep = ",";
		}
		db.execSQL(sql.append(')').toString());
		return db;
	}

	private ContentValues values(Object entity, boolean withId) {
		ContentValues values = new ContentValues();
		for (Field field : columns(entity.getClass())) {
			if (withId || !field.isAnnotationPresent(Id.class)) {
				Object value = get(field, entity);
				values.put(column(field), value == null ? null : String.valueOf(value));
			}
		}
		return values;
	}

	private static String tableName(Class<?> clazz) {
		Table table = clazz.getAnnotation(Table.class);
		return table != null ? table.name() : clazz.getName().replace('.', '_');
	}

	private static List<Field> columns(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : clazz.getDeclaredFields()) {
			if (!field.isAnnotationPresent(Transient.class) && !Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static Field idField(Class<?> clazz) {
		for (Field field : columns(clazz)) {
			if (field.isAnnotationPresent(Id.class)) {
				return field;
			}
		}
		throw new IllegalArgumentException(clazz.getName() + " has no @Id field");
	}

	private static String column(Field field) {
		Id id = field.getAnnotation(Id.class);
		Property property = field.getAnnotation(Property.class);
		return id != null ? id.column() : property != null ? property.column() : field.getName();
	}

	/**
	 * Only int and long map to INTEGER; every other type, boolean and Date included, is stored as
	 * its String.valueOf text and read back as a String, unlike afinal's wider type mapping.
	 */
	private static String sqlType(Class<?> type) {
		return type == int.class || type == Integer.class || type == long.class || type == Long.class ? "INTEGER" : "TEXT";
	}

	private static Object read(Cursor cursor, int index, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return cursor.getInt(index);
		}
		if (type == long.class || type == Long.class) {
			return cursor.getLong(index);
		}
		return cursor.getString(index);
	}

	private static Object get(Field field, Object entity) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
