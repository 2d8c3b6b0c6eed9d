/*
 * Stand-in for the JNI library CommandEmulatorJ of CommandEmulator (not the real engine): it reads
 * the XML configuration, loads the source and target plug-ins that it names from the plug-in
 * directory, and passes each emulate call's bytes through them.
 */
#include <dlfcn.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <jni.h>

#include "plugin.h"

typedef struct {
	void         *sourceLibrary;
	void         *targetLibrary;
	SourceFeedFn  feed;
	TargetLineFn  line;
	TargetCutFn   cut;
	Source        source;
	Target        target;
} Emulator;

static void fail(JNIEnv *env, const char *format, ...)
{
	char    message[1024];
	va_list arguments;

	va_start(arguments, format);
	vsnprintf(message, sizeof message, format, arguments);
	va_end(arguments);
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), message);
}

/* The bytes of a Java byte array as a C string. */
static char *string(JNIEnv *env, jbyteArray array)
{
	jsize length = (*env)->GetArrayLength(env, array);
	char *s = calloc(length + 1, 1);
	(*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *)s);
	return s;
}

/* The text of <setting name="NAME" ...>text</setting>, or NULL when there is none. */
static char *setting(const char *xml, const char *name)
{
	char        key[128];
	const char *p;

	snprintf(key, sizeof key, "name=\"%s\"", name);
	if ((p = strstr(xml, key)) == NULL || (p = strchr(p, '>')) == NULL) {
		return NULL;
	}
	++p;
	return strndup(p, strcspn(p, "<"));
}

/* Opens pluginPath/libNAME.so and looks up its entry points; NULL after throwing. */
static void *loadPlugin(JNIEnv *env, const char *pluginPath, const char *name,
                        const char *entry1, void **fn1, const char *entry2, void **fn2)
{
	char  path[1024];
	void *library;

	snprintf(path, sizeof path, "%slib%s.so", pluginPath, name);
	if ((library = dlopen(path, RTLD_NOW)) == NULL
	 || (*fn1 = dlsym(library, entry1)) == NULL
	 || (entry2 != NULL && (*fn2 = dlsym(library, entry2)) == NULL)) {
		fail(env, "Plug-in %s cannot be loaded: %s", name, dlerror());
		if (library != NULL) {
			dlclose(library);
		}
		return NULL;
	}
	return library;
}

static jlong create(JNIEnv *env, const char *xml, const char *pluginPath)
{
	static const char *names[] = {
		"Source Emulator Plugin Path", "Target Converter Plugin Path", "Max Printable Width"
	};
	char     *values[3];
	Emulator *e = calloc(1, sizeof *e);
	int       ok = 1;

	for (int i = 0; i < 3; ++i) {
		values[i] = setting(xml, names[i]);
		if (ok && values[i] == NULL) {
			fail(env, "Configuration setting \"%s\" is missing", names[i]);
			ok = 0;
		}
	}
	if (ok && (e->target.width = atoi(values[2])) <= 0) {
		fail(env, "Configuration setting \"%s\" is not a width in mm: %s", names[2], values[2]);
		ok = 0;
	}
	ok = ok && (e->sourceLibrary = loadPlugin(env, pluginPath, values[0],
	                "sourceFeed", (void **)&e->feed, NULL, NULL)) != NULL;
	ok = ok && (e->targetLibrary = loadPlugin(env, pluginPath, values[1],
	                "targetLine", (void **)&e->line, "targetCut", (void **)&e->cut)) != NULL;
	for (int i = 0; i < 3; ++i) {
		free(values[i]);
	}
	if (!ok) {
		if (e->sourceLibrary != NULL) {
			dlclose(e->sourceLibrary);
		}
		free(e);
		return 0;
	}
	return (jlong)(intptr_t)e;
}

JNIEXPORT jlong JNICALL
Java_com_starmicronics_commandemulator_CommandEmulator_native_1CommandEmulator_1create___3B_3B_3B(
	JNIEnv *env, jclass cls, jbyteArray type, jbyteArray data, jbyteArray pluginPath)
{
	char *typeName = string(env, type);
	char *xml = string(env, data);
	char *plugins = string(env, pluginPath);
	jlong handle = 0;

	if (strcmp(typeName, "XMLConfigurationSet") == 0) {
		handle = create(env, xml, plugins);
	}
	else {
		fail(env, "Configuration type %s is not known to this stand-in", typeName);
	}
	free(typeName);
	free(xml);
	free(plugins);
	return handle;
}

JNIEXPORT jlong JNICALL
Java_com_starmicronics_commandemulator_CommandEmulator_native_1CommandEmulator_1create___3B_3B(
	JNIEnv *env, jclass cls, jbyteArray pathname, jbyteArray pluginPath)
{
	char   *path = string(env, pathname);
	char   *plugins = string(env, pluginPath);
	char   *xml = NULL;
	size_t  size = 0;
	FILE   *file = fopen(path, "r");
	jlong   handle = 0;

	if (file == NULL) {
		fail(env, "Configuration file %s cannot be read", path);
	}
	else {
		/* The whole file: it holds no NUL byte. */
		ssize_t length = getdelim(&xml, &size, '\0', file);
		fclose(file);
		handle = create(env, length >= 0 ? xml : "", plugins);
	}
	free(xml);
	free(path);
	free(plugins);
	return handle;
}

JNIEXPORT jbyteArray JNICALL
Java_com_starmicronics_commandemulator_CommandEmulator_native_1CommandEmulator_1emulate(
	JNIEnv *env, jclass cls, jlong handle, jbyteArray data, jint dataByte)
{
	Emulator      *e = (Emulator *)(intptr_t)handle;
	unsigned char *bytes = malloc(dataByte > 0 ? dataByte : 1);
	jbyteArray     result = NULL;

	(*env)->GetByteArrayRegion(env, data, 0, dataByte, (jbyte *)bytes);
	if (!(*env)->ExceptionCheck(env)) {
		e->target.out.length = 0;
		e->feed(&e->source, bytes, dataByte, &e->target, e->line, e->cut);
		if (e->target.out.length > 0) {
			result = (*env)->NewByteArray(env, e->target.out.length);
			(*env)->SetByteArrayRegion(env, result, 0, e->target.out.length,
			                           (jbyte *)e->target.out.data);
		}
	}
	free(bytes);
	return result;
}

JNIEXPORT void JNICALL
Java_com_starmicronics_commandemulator_CommandEmulator_native_1CommandEmulator_1destroy(
	JNIEnv *env, jclass cls, jlong handle)
{
	Emulator *e = (Emulator *)(intptr_t)handle;

	dlclose(e->sourceLibrary);
	dlclose(e->targetLibrary);
	free(e->source.line.data);
	free(e->target.out.data);
	free(e);
}
