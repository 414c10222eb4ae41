/*
 * html_beautify(source, options) of the js-beautify WebJar, loaded by the HTML, XML and ETL
 * formatters. The formatters name their markup in the option "format_style": "html" keeps the
 * HTML rules (void and inline elements, script and style bodies formatted as JavaScript and CSS);
 * any other style ("xml", "etl") is plain XML, where no element is void or inline and the bodies
 * of script and style elements are kept as they are written.
 */
load("classpath:com/solnolix/codeformatter/beautify-env.js");
load(JS_BEAUTIFY_LIB + "beautify.js");
load(JS_BEAUTIFY_LIB + "beautify-css.js");
load(JS_BEAUTIFY_LIB + "beautify-html.js");

(function () {
    var beautify = global.html_beautify;

    global.html_beautify = function (source, options) {
        if (options && options.format_style && options.format_style !== "html") {
            options.void_elements = [];
            options.inline = [];
            options.extra_liners = [];
            options.content_unformatted = ["script", "style"];
        }
        return beautify(source, options);
    };
})();
