/*
 * css_beautify(source, options) of the js-beautify WebJar, loaded by CssFormatterImpl.
 */
load("classpath:com/solnolix/codeformatter/beautify-env.js");
load(JS_BEAUTIFY_LIB + "beautify-css.js");
