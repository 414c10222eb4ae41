/*
 * Prepares a script engine for the js-beautify scripts of the org.webjars.npm:js-beautify WebJar
 * (version 1.15.4, on the classpath under META-INF/resources/webjars/): they export their
 * functions to "global" and use a few ES2015 library functions that an ES5 engine lacks.
 */
var global = this;

if (typeof Object.assign !== "function")
    Object.assign = function (target) {
        for (var i = 1; i < arguments.length; i++) {
            var source = arguments[i];
            if (source != null)
                for (var key in source)
                    if (Object.prototype.hasOwnProperty.call(source, key))
                        target[key] = source[key];
        }
        return target;
    };

if (typeof Array.prototype.includes !== "function")
    Object.defineProperty(Array.prototype, "includes", {
        value: function (item) {
            return this.indexOf(item) >= 0;
        }
    });

if (typeof String.prototype.includes !== "function")
    String.prototype.includes = function (text) {
        return this.indexOf(text) >= 0;
    };

if (typeof String.prototype.startsWith !== "function")
    String.prototype.startsWith = function (text) {
        return this.lastIndexOf(text, 0) === 0;
    };

if (typeof String.prototype.endsWith !== "function")
    String.prototype.endsWith = function (text) {
        var start = this.length - text.length;
        return start >= 0 && this.indexOf(text, start) === start;
    };

var JS_BEAUTIFY_LIB = "classpath:META-INF/resources/webjars/js-beautify/1.15.4/js/lib/";
