/*
 * Builds one HTML help page for a model class by appending fixed markup fragments and model text,
 * in a set order, to one buffer. The fragment fields are built once per instance from a line
 * separator, which a static override can set while the instance is constructed. generateDocument
 * writes the header and class description, then parameters in three groups, functions, internal
 * blocks and ports, each gathered from the class and then up its extends chain. A local Section
 * helper records where each optional block starts and deletes it again if no entry was written. A
 * local TextFormatter runs every description through paragraph splitting, class name bolding,
 * class links and parameter caption substitution.
 */
package com.miremex.ui;

import com.miremex.objectmodel.elements.AccessTypeEnum;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMMethodArgument;
import com.miremex.objectmodel.elements.graphical.OMEmbeddedObject;
import com.miremex.objectmodel.elements.graphical.OMFunction;
import com.miremex.objectmodel.elements.graphical.ports.OMPort;
import com.miremex.objectmodel.elements.graphical.variables.DelimeterType;
import com.miremex.objectmodel.elements.graphical.variables.ModificatorEnum;
import com.miremex.objectmodel.elements.graphical.variables.OMHideCondition;
import com.miremex.objectmodel.elements.graphical.variables.OMParameter;
import com.miremex.objectmodel.elements.graphical.variables.OMParameterEditor;
import com.miremex.objectmodel.elements.graphical.variables.OMPredefParamValue;
import com.miremex.objectmodel.elements.graphical.variables.OperationEnum;
import com.miremex.objectmodel.elements.util.ModelUtilities;
import com.miremex.objectmodel.elements.util.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.javatuples.Pair;

// Класс для генерации HTML-документации для заданного класса с использованием заранее подготовленных строк
// и шаблонов.
public class HtmlDocBuilder {

    /**
     * Read only by the instance field initializers, so its value at the moment `new
     * HtmlDocBuilder()` runs decides the separator used by every fragment of that instance; null
     * means the system "line.separator" property.
     */
    protected static String separatorOverride = null;
    /**
     * Must stay declared above the other fragment fields: instance initializers run in textual
     * order, and each fragment below concatenates this value.
     */
    public final String lineSeparator =
            separatorOverride == null ? System.getProperties().getProperty("line.separator") : separatorOverride;

    /**
     * Each fragment closes what the previous one opened, with model text appended between them;
     * this one ends inside an open title element, which generateDocument fills with the class name
     * before titleToBody closes it.
     */
    protected final String htmlHead = new StringBuilder("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">")
            .append(lineSeparator).append("<html>").append(lineSeparator).append("<head>").append(lineSeparator)
            .append(lineSeparator).append(" ").append(lineSeparator).append("  ").append(lineSeparator)
            .append("  <meta content=\"text/html; charset=UTF-8\" http-equiv=\"content-type\">").append(lineSeparator)
            .append(lineSeparator).append(lineSeparator).append("  ").append(lineSeparator)
            .append("  <link rel=\"stylesheet\" href=\"html.css\" type=\"text/css\">").append(lineSeparator)
            .append(lineSeparator).append("  ").append(lineSeparator).append("  <title>")
            .toString();

    /**
     * Closes the head, opens the body and leaves an h1 span open for the spaced display name.
     */
    protected final String titleToBody = new StringBuilder("</title>").append(lineSeparator).append("</head>")
            .append(lineSeparator).append(lineSeparator).append(lineSeparator).append("<body>").append(lineSeparator)
            .append(lineSeparator).append(lineSeparator).append("<h1><span lang=\"EN-US\">")
            .toString();

    /**
     * Ends inside the img src attribute after "images/", so the caller appends the class name with
     * a lowercased first letter and imageLinkEnd adds ".png"; for a class "TrafficLight" the
     * source becomes images/trafficLight.png.
     */
    protected final String imageLinkStart = new StringBuilder("</span></h1>").append(lineSeparator)
            .append(lineSeparator).append(lineSeparator).append("<div style=\"text-align: justify;\">")
            .append(lineSeparator).append(lineSeparator).append("<p><img style=\"width: px; height: px;\" alt=\"\" src=\"images/")
            .toString();

    /**
     * Also opens the paragraph that the formatted class description is written into.
     */
    protected final String imageLinkEnd = new StringBuilder(".png\"></p>").append(lineSeparator).append("<p>")
            .toString();

    /**
     * Closes the description paragraph and its div and opens the h3 that holds the "Parameters"
     * heading.
     */
    protected final String sectionStart = new StringBuilder("</p>").append(lineSeparator).append(lineSeparator)
            .append("</div>").append(lineSeparator).append(lineSeparator).append(lineSeparator).append("<h3>")
            .toString();

    /**
     * Shared by the parameter, internal block and port sections; each opened list is closed with
     * listClose.
     */
    protected final String paramListStart = new StringBuilder("</h3>").append(lineSeparator).append(lineSeparator)
            .append("<dl class=\"params\">").append(lineSeparator)
            .toString();

    /**
     * Opens a big-text list term used as the sub-heading of a named parameter group such as
     * "Animation".
     */
    protected final String paramTitleStart = new StringBuilder("").append(lineSeparator).append(lineSeparator).append("  <dt><big>")
            .toString();

    protected final String paramTitleEnd = "</big></dt>";

    protected final String paramItemStart = new StringBuilder("").append(lineSeparator).append(lineSeparator).append("  <dt>").toString();

    /**
     * The bracketed tag written after a dynamic parameter's name; tagClose also closes the action
     * tag from codeTagOpen, which differs only in colour.
     */
    protected final String dynamicTagOpen = " <span style=\"color: rgb(51, 204, 0);\">[";
    protected final String tagClose = "]</span>";

    protected final String codeTagOpen = " <span style=\"color: rgb(102, 102, 204);\">[";

    /**
     * Closes a list term and opens its description; used for parameters, internal blocks and
     * ports.
     */
    protected final String paramDescStart = new StringBuilder("</dt>").append(lineSeparator).append(lineSeparator).append("  <dd>").toString();

    protected final String bracketOpen = "[";

    /**
     * Wraps the option name inside the visibility note that precedes a conditionally shown
     * parameter.
     */
    protected final String boldItalicOpen = "&nbsp;<span style=\"font-style: italic; font-weight: bold;\">";
    protected final String spanClose = "</span>";

    protected final String newline = lineSeparator;

    protected final String bracketSpaceClose = "] ";

    protected final String lineBreak = "<br>";

    /**
     * Starts one labelled row under a parameter description; tableItemNext closes the current row
     * and opens the next one inside the same run.
     */
    protected final String tableItemStart = new StringBuilder("").append(lineSeparator).append("    <span class=\"tableItem\">")
            .toString();

    /**
     * Ends the "Syntax" label and opens the code span that receives the generated type and
     * parameter name.
     */
    protected final String syntaxLabelEnd = ":</span>&nbsp;<span class=\"codeline\">";
    protected final String space = " ";
    protected final String tableItemNext = new StringBuilder("<br></span>").append(lineSeparator)
            .append("    <span class=\"tableItem\">").toString();

    /**
     * Writes "set_" before the parameter name, so a parameter "speed" is shown as set_speed(new
     * value).
     */
    protected final String setterHeader = new StringBuilder(": </span>").append(lineSeparator)
            .append("    <span class=\"codeline\">set_</span><span class=\"codeline\">").toString();

    /**
     * paramCallOpen opens the italic argument placeholder and paramCallClose closes it along with
     * the parenthesis and the row.
     */
    protected final String paramCallOpen = "</span><span class=\"codeline\">(</span><span style=\"font-style: italic;\">";
    protected final String paramCallClose = "</span><span class=\"codeline\"></span><span class=\"codeline\">)</span></br>";

    protected final String labelEnd = ": </span>";
    protected final String codeSpanOpen = "<span class=\"codeline\">";
    protected final String semicolonSpace = ";&nbsp;";
    protected final String brClose = "</br>";

    /**
     * Ends the "Type of value" label and opens the code span for a dynamic parameter's generated
     * type.
     */
    protected final String typeLabelEnd = ":&nbsp;</span><span class=\"codeline\">";
    protected final String spanBrBreak = "</span><br>";
    protected final String colonSpanClose = ":</span>";

    /**
     * The first local variable follows a new line and one space entity; indentNbsp, with a longer
     * run of space entities, is used for each later one.
     */
    protected final String newlineNbsp = new StringBuilder("").append(lineSeparator).append("&nbsp;").toString();

    protected final String indentNbsp = new StringBuilder("").append(lineSeparator).append("&nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp;&nbsp;")
            .toString();

    /**
     * Each local variable line ends with "- the" followed by the variable's own name, so "double
     * dt" becomes "double dt - the dt".
     */
    protected final String argDescriptionStart = "</span> - the ";

    /**
     * Closes a definition list; appended unconditionally after the parameters and before the
     * rollback check for internal blocks and ports.
     */
    protected final String listClose = new StringBuilder("").append(lineSeparator).append(lineSeparator)
            .append("</dl>").append(lineSeparator)
            .toString();

    /**
     * Opens the h3 of the Functions section; functionsHeaderEnd closes it.
     */
    protected final String functionsHeaderStart = new StringBuilder("").append(lineSeparator).append(lineSeparator)
            .append(lineSeparator).append("<h3>").toString();

    protected final String functionsHeaderEnd = new StringBuilder("<span style=\"font-style: italic;\"></span></h3>")
            .append(lineSeparator).toString();

    /**
     * Each function signature starts its own indented paragraph with a code span, closed later by
     * closeParenDesc and paragraphClose.
     */
    protected final String functionSignatureStart = new StringBuilder("").append(lineSeparator)
            .append(lineSeparator).append("<p style=\"margin-left: 40px;\"><span class=\"codeline\">").toString();

    protected final String openParen = "(";
    protected final String commaSeparator = ", ";
    protected final String closeParenDesc = ")</span> - ";
    protected final String paragraphClose = "</p>";

    /**
     * Used as the heading opener for both the internal blocks and the ports sections.
     */
    protected final String internalBlocksHeader = new StringBuilder("").append(lineSeparator).append(lineSeparator).append("<h3>").toString();

    /**
     * Internal blocks link to a page under "../_ProcessModeling/" named after the block's class
     * type; linkMiddle and linkEnd complete the anchor.
     */
    protected final String embeddedLinkStart = new StringBuilder("").append(lineSeparator)
            .append(lineSeparator).append("  <dt><a href=\"../_ProcessModeling/").toString();

    protected final String linkMiddle = ".html\">";
    protected final String linkEnd = "</a> ";
    protected final String ddClose = "</dd>";

    /**
     * Closes body and html; generateDocument adds one more separator after it.
     */
    protected final String documentEnd = new StringBuilder("").append(lineSeparator).append(lineSeparator).append("</body>")
            .append(lineSeparator).append("</html>")
            .toString();

    // В документации исключены методы:
    private Set<String> ignoredMethodNames = new HashSet<String>(Arrays.asList("toString"));

    /**
     * Sets the override, constructs, then resets it to null, so later plain constructions go back
     * to the system separator while the returned builder keeps s in all its final fragments;
     * synchronized on the class so two callers of this method cannot interleave these three steps.
     */
    public static synchronized HtmlDocBuilder withSeparator(String s) {
        separatorOverride = s;
        HtmlDocBuilder builder = new HtmlDocBuilder();
        separatorOverride = null;
        return builder;
    }

    /**
     * Null, empty and whitespace-only input all become the visible placeholder so missing
     * descriptions stand out in the page; other input is returned untrimmed.
     */
    private static String valueOrTodo(String str) {
        return str == null || str.trim().isEmpty() ? "_____TODO_____" : str;
    }

    /**
     * English output, with parameter captions taken from each editor's label and option labels
     * from each predefined value's name.
     */
    public String generate(OMActiveObjectClass aoc, List<Pair<Pattern, String>> aocClassLinks) {
        return generateDocument(aoc, aocClassLinks, par -> par.getParamEditor().getLabel(), predef -> predef.getName(), true);
    }

    /**
     * paramNameFn supplies both the captions that replace parameter names in descriptions and the
     * parameter list headings, valueLabelFn names the option in visibility notes, and isEnUS picks
     * English or Russian fixed texts. Every aocClassLinks pattern needs a capturing group 1, since
     * its replacement refers to $1; Matcher.replaceAll throws IndexOutOfBoundsException otherwise.
     */
    public String generateDocument(OMActiveObjectClass aoc, List<Pair<Pattern, String>> aocClassLinks,
                                   Function<? super OMParameter, String> paramNameFn,
                                   Function<? super OMPredefParamValue, String> valueLabelFn,
                                   boolean isEnUS) {

        // One buffer shared by every step; Section and TextFormatter capture it, and Section
        // deletes ranges from it by offset.
        StringBuffer docText = new StringBuffer();
        // Tracks the buffer offset where the current optional block began and whether any entry
        // was written since then. For example, if mark() is called at length 1200, a heading
        // brings it to 1260 and markContent() is never called, rollbackIfEmpty deletes characters
        // 1200 to 1260.
        class Section {
            int sectionStart = 0;
            boolean sectionHasContents = false;

            /**
             * Called before a block's heading is appended, so a rollback also removes that
             * heading.
             */
            void mark() {
                sectionStart = docText.length();
                sectionHasContents = false;

            }

            void markContent() {
                sectionHasContents = true;
            }

            // возвращает true, если секция не пуста
            boolean rollbackIfEmpty() {
                // After a possible deletion it marks again at the current end, so consecutive
                // blocks chain without an explicit mark between them; callers here ignore the
                // returned flag.
                boolean prev = sectionHasContents;
                // если секция пуста, то откатываем вывод
                if (!sectionHasContents)
                    docText.delete(sectionStart, docText.length());
                mark();
                return prev;
            }
        }
        Section section = new Section();

        // Название нашего класса
        String className = aoc.getName();

        // Это строка, полученная из className с вставленными пробелами, "короткое название класса".
        String displayName = className.replaceAll("(?<!^)(\\p{javaUpperCase}+|\\d+)", " $1");

        // Собираем параметры класса и всех его предков в качестве правил подстановки
        // для текстов описаний.
        List<Pair<Pattern, String>> paramNamesLinks = new ArrayList<>();
        // Walks from the class to its ancestors, following the extends reference only while
        // ModelUtilities.isAOCExtendsAOC confirms one, and stops at null. Rules are added class
        // first, then ancestors, which is also the order they are applied in. For a parameter
        // "speed" captioned "Speed", each whole-word "speed" in a description becomes a bold
        // italic "Speed".
        for (OMActiveObjectClass curAOC = aoc; curAOC != null; curAOC = ModelUtilities.isAOCExtendsAOC(curAOC) ? curAOC.getExtendsReference().getElement() : null) {
            for (OMParameter param : curAOC.getParameters()) {
                if (!param.isExcludeFromBuild()) {
                    String paramCaption = paramNameFn.apply(param);
                    // Parameters without a non-blank caption get no rule, so their names stay as
                    // written in descriptions.
                    if (paramCaption != null && paramCaption.trim().length() > 0) {
                        // quoteReplacement keeps any $ or backslash in the caption literal when it
                        // is used as a replacement string.
                        paramNamesLinks.add(new Pair<>(
                                Pattern.compile("\\b" + param.getName() + "\\b"),
                                Matcher.quoteReplacement(new StringBuilder("<span style=\"font-style: italic; font-weight: bold;\">")
                                        .append(paramCaption)
                                        .append("</span>").toString())
                        ));
                    }
                }
            }
        }

        // Applies its steps in a fixed order: placeholder for missing text, trim, paragraph
        // breaks, class name bold, class links, then parameter captions; it reads className,
        // aocClassLinks and paramNamesLinks from the enclosing method.
        class TextFormatter {
            // применяем все надо всеми блоками текста
            public String formatText(String raw) {
                // A CRLF, a lone CR and a lone LF each count as one break and become a paragraph
                // close and reopen joined by CRLF, so "A\nB" becomes "A</p>\r\n\r\n<p>B"; this
                // relies on the caller having opened a paragraph before the text. The class name
                // match is put back through $1, so its case is kept.
                String text = valueOrTodo(raw) //
                        .trim()
                        // абзац: переводы строк меняем прямо во <p>
                        .replaceAll("(?:\\r\\n?|\\n)", "</p>\r\n" +
                                "\r\n" +
                                "<p>")
                        // имя класса - жирным, с сохранением регистра
                        .replaceAll("(\\b" + className + "\\b)", "<span style=\"font-weight: bold;\">$1</span>");

                // Ссылки на классы.
                for (Pair<Pattern, String> rule : aocClassLinks) {
                    // Group 1 fills both the link target and the link text; with prefix "../lib/"
                    // and a match "Queue" the text becomes a bold "Queue" linking to
                    // "../lib/Queue.html".
                    text = rule.getValue0()
                            .matcher(text)
                            .replaceAll(new StringBuilder("<a href=\"").append(rule.getValue1())
                                    .append("$1.html\"><span style=\"font-weight: bold;\">$1</span></a>")
                                    .toString());
                }

                // Подстановка названий параметров.
                for (Pair<Pattern, String> rule : paramNamesLinks) {
                    // Each rule rewrites the result of the previous one, so later rules also see
                    // markup inserted by earlier ones.
                    text = rule.getValue0()
                            .matcher(text)
                            .replaceAll(rule.getValue1());
                }
                return text;
            }
        }
        TextFormatter formatter = new TextFormatter();

        // ========================== 1. ШАПКА =============================
        docText.append(htmlHead);
        // 1.1 Заголовок: <имя класса>
        docText.append(className);
        // Заголовок и начало тела
        docText.append(titleToBody);
        // заголовок: "Короткое имя"
        docText.append(displayName);
        // картинка
        // images/$(имяКласса c маленькой)
        docText.append(imageLinkStart);
        // The first letter is lowercased so the image file name follows the class name;
        // "TrafficLight" gives "trafficLight".
        docText.append(StringUtilities.toLowerCaseFirstLetter(className));
        docText.append(imageLinkEnd);
        // Описание класса
        docText.append(formatter.formatText(aoc.getDescription()));

        // ========================== 2. "Параметры" - секция ==============
        docText.append(sectionStart);
        // вывод заголовка
        docText.append(isEnUS ? "Parameters" : "Параметры");

        // The parameter groups below all write into this single list, which listClose ends after
        // the last group.
        docText.append(paramListStart);

        // список объявлений параметров..
        // разбитые на группы:
        List<Pair<Predicate<OMParameter>, String>> paramGroups = new ArrayList<>();
        // 1. группа "внешние"
        {
            // Scans from the parameter's own position in its declaring class back to the first
            // entry, skipping excluded ones, and stops at the nearest SEPARATE_SECTION delimiter.
            // The result is true only if that section's start name contains "animation", ignoring
            // case. The parameter itself counts, so one that opens such a section belongs to it.
            // If no delimiter exists, or indexOf returns -1, the loop ends and the result is
            // false. The parent must be an OMActiveObjectClass, or the cast throws.
            Predicate<OMParameter> isAnimParam = (param) -> {
                OMActiveObjectClass parent = (OMActiveObjectClass) param.getParent();
                List<OMParameter> siblings = parent.getParameters();
                for (int i = siblings.indexOf(param); i >= 0; i--) {
                    OMParameter subj = siblings.get(i);
                    if (subj.isExcludeFromBuild())
                        continue;
                    final OMParameterEditor paramEditor = subj.getParamEditor();
                    if (paramEditor.getDelimeterType() == DelimeterType.SEPARATE_SECTION) {
                        if (paramEditor.getStartSectionWithName() != null &&
                                StringUtilities.indexOfIgnoreCase(paramEditor.getStartSectionWithName(), "animation") >= 0) {
                            return true;
                        }
                        return false;
                    }
                }
                return false;
            };

            // The null title means no sub-heading, so general parameters sit directly under
            // "Parameters"; the list order sets the output order general, animation, actions.
            paramGroups.add(new Pair<>(
                    (param) -> param.getModificator() != ModificatorEnum.ACTION && !isAnimParam.test(param),
                    null));
            // 2. группа "анимация" - параметры, следующие за ближайшим разделителем секции,
            // в имени которой есть "animation"
            paramGroups.add(new Pair<>(
                    (param) -> param.getModificator() != ModificatorEnum.ACTION && isAnimParam.test(param),
                    isEnUS ? "Animation" : "Анимация"));
            // 3. группа "действие"
            paramGroups.add(new Pair<>(
                    (param) -> param.getModificator() == ModificatorEnum.ACTION,
                    isEnUS ? "Actions" : "Действия"));
        }

        // =============== обработка по группам
        for (Pair<Predicate<OMParameter>, String> group : paramGroups) {
            // Marked before the sub-heading so a group with no matching parameter loses its
            // heading as well.
            section.mark();
            if (group.getValue1() != null) {
                docText.append(paramTitleStart);
                docText.append(group.getValue1());
                docText.append(paramTitleEnd);
            }
            // =============== обработка внутри группы
            for (OMActiveObjectClass curAOC = aoc; curAOC != null; curAOC = ModelUtilities.isAOCExtendsAOC(curAOC) ? curAOC.getExtendsReference().getElement() : null) {
                for (OMParameter param : curAOC.getParameters()) {
                    if (param.isExcludeFromBuild())
                        continue;
                    if (!group.getValue0().test(param))
                        continue;

                    // Marked before anything is written, so one qualifying parameter is enough to
                    // keep the group.
                    section.markContent();

                    final OMParameterEditor paramEditor = param.getParamEditor();

                    docText.append(paramItemStart);
                    docText.append(paramNameFn.apply(param));
                    // Only dynamic parameters and actions get a tag after their name; static ones
                    // and any other modificator get none.
                    switch (param.getModificator()) {
                        case DYNAMIC: {
                            docText.append(dynamicTagOpen);
                            docText.append(isEnUS ? "dynamic" : "динамический");
                            docText.append(tagClose);
                            break;
                        }
                        case ACTION: {
                            docText.append(codeTagOpen);
                            docText.append(isEnUS ? "code" : "код");
                            docText.append(tagClose);
                        }
                    }
                    docText.append(paramDescStart);
                    // [Visible and applies only if the option is set]
                    {
                        // Any hide condition produces a visibility note, but the option name is
                        // looked up only for exactly one NOT_EQUALS condition that has a parameter
                        // and a non-empty value. Its value code is matched against that
                        // parameter's predefined values, first match wins. For "mode != MANUAL"
                        // with a predefined value labelled "Manual", the note reads "Visible and
                        // applies only if the Manual option is set". Otherwise escapedHeaderValue
                        // stays null and formatText writes the placeholder instead.
                        Collection<OMHideCondition> hcs = paramEditor.getHideConditionsTree().getFlattened();
                        if (!hcs.isEmpty()) {
                            String escapedHeaderValue = null;
                            // 1. сначала проверяем, не задано ли единственное условие вида "параметр != значение":
                            if (hcs.size() == 1) {
                                OMHideCondition hc = hcs.iterator().next();
                                if (hc.getOperation() == OperationEnum.NOT_EQUALS &&
                                        hc.getParameter() != null &&
                                        !ModelUtilities.isEmpty(hc.getValue())) {
                                    // ищем соответствующую константу, если есть, подставляем имя:
                                    for (OMPredefParamValue predef : hc.getParameter().getParamEditor().getPredefParamValues()) {
                                        if (!ModelUtilities.isEmpty(predef.getValue())) {
                                            if (hc.getValue().getCode().equals(predef.getValue().getCode())) {
                                                escapedHeaderValue = valueLabelFn.apply(predef);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            docText.append(bracketOpen);
                            docText.append(isEnUS ? "Visible and applies only if the" : "Параметр виден, если выбрана опция");
                            docText.append(boldItalicOpen)
                                    .append(formatter.formatText(escapedHeaderValue))
                                    .append(spanClose);
                            // The English wording continues on a new line after the option name;
                            // the Russian wording is complete before it, so nothing is added.
                            docText.append(newline).append(isEnUS ? "option is&nbsp;set" : "")
                                    .append(bracketSpaceClose);
                        }
                    }
                    // само описание
                    docText.append(formatter.formatText(param.getDescription()));

                    // и еще параметры...
                    docText.append(lineBreak);
                    // Static parameters get syntax, setter and valid value rows and then
                    // `continue`, which skips local variables. Dynamic parameters get a type row
                    // and fall through to local variables, actions go straight there, and any
                    // other modificator skips them.
                    switch (param.getModificator()) {
                        case STATIC: {
                            // "Syntax"
                            docText.append(tableItemStart);
                            docText.append(isEnUS ? "Syntax" : "Синтаксис");
                            docText.append(syntaxLabelEnd);
                            // The type text comes from ModelUtilities.getGeneratedType, the same
                            // call used for dynamic parameters below.
                            docText.append(ModelUtilities.getGeneratedType(param));
                            docText.append(space);
                            docText.append(param.getName());

                            // "Set new value at runtime"
                            docText.append(tableItemNext);
                            docText.append(isEnUS ? "Set new value at runtime" : "Изменить значение");
                            docText.append(setterHeader);
                            docText.append(param.getName());
                            docText.append(paramCallOpen);
                            docText.append(isEnUS ? "new value" : "новое значение");
                            docText.append(paramCallClose);
                            // "Valid values"
                            if (!paramEditor.getPredefParamValues().isEmpty()) {
                                docText.append(tableItemStart);
                                docText.append(isEnUS ? "Valid values" : "Допустимые значения")
                                        .append(labelEnd);
                                // The valid values row is opened whenever the list is non-empty,
                                // even if every entry turns out to have no value.
                                Iterator<OMPredefParamValue> iter = paramEditor.getPredefParamValues().iterator();
                                boolean first = true;
                                while (iter.hasNext()) {
                                    // Entries with no value are skipped, as in the option name
                                    // lookup above.
                                    OMPredefParamValue predef = iter.next();
                                    if (ModelUtilities.isEmpty(predef.getValue()))
                                        continue;
                                    // Values are separated by "; ", with none after the last.
                                    if (!first)
                                        docText.append(semicolonSpace);
                                    first = false;
                                    docText.append(codeSpanOpen);
                                    // Every occurrence of the substring "self" in the value code
                                    // is replaced by the class name, not only standalone words.
                                    docText.append(predef.getValue().getCode().replace("self", className));
                                    docText.append(spanClose);
                                }
                                // Closes the valid values row after the last value.
                                docText.append(brClose);
                            }
                            // у статических параметров локальных переменных не выводим
                            continue;
                        }
                        case DYNAMIC: {
                            // "Type of value"
                            docText.append(tableItemStart);
                            docText.append(isEnUS ? "Type of value" : "Тип значения");
                            docText.append(typeLabelEnd);
                            docText.append(ModelUtilities.getGeneratedType(param));
                            docText.append(spanBrBreak);
                            break;
                        }
                        case ACTION: {
                            break;
                        }
                        default: {
                            continue;
                        }
                    }

                    // :: Локальные переменные
                    List<OMMethodArgument> localVars = param.getArguments();
                    // The label is singular for one variable and plural for more; each variable is
                    // written as type, name and "- the" with the name again.
                    if (!localVars.isEmpty()) {
                        docText.append(tableItemStart);
                        docText.append(isEnUS ? (localVars.size() > 1 ? "Local variables" : "Local variable") :
                                (localVars.size() > 1 ? "Локальные переменные" : "Локальная переменная"));
                        docText.append(colonSpanClose);
                        boolean first = true;
                        for (OMMethodArgument v : localVars) {
                            // The first variable starts on a new line after the label; each later
                            // one gets the longer indent run.
                            if (first) {
                                first = false;
                                docText.append(newlineNbsp);
                            } else {
                                docText.append(indentNbsp);
                            }
                            docText.append(codeSpanOpen)
                                    .append(v.getType())
                                    .append(space)
                                    .append(v.getName())
                                    .append(argDescriptionStart)
                                    .append(v.getName())
                                    .append(lineBreak);
                        }
                    }
                }
            }
            // Removes the group's sub-heading if no parameter of the class or its ancestors
            // matched, then marks again for the next group.
            section.rollbackIfEmpty();
        }
        // Written after all three groups, so the Parameters heading and list stay even when every
        // group was rolled back.
        docText.append(listClose);

        // ------- 3. Секции методов ---------

        section.mark();

        // === секция "функции"
        docText.append(functionsHeaderStart);
        // The section mark placed just before this heading means the Functions heading disappears
        // if no function passes the filter below.
        docText.append(isEnUS ? "Functions" : "Функции");
        docText.append(functionsHeaderEnd);
        for (OMActiveObjectClass curAOC = aoc; curAOC != null; curAOC = ModelUtilities.isAOCExtendsAOC(curAOC) ? curAOC.getExtendsReference().getElement() : null) {
            for (OMFunction func : curAOC.getFunctions()) {
                // Skips functions that are excluded, not public, carry "@MireMexInternal" in
                // their custom modifier code, or are named in ignoredMethodNames, so an inherited
                // toString never appears.
                if (func.isExcludeFromBuild() ||
                        func.getAccess() != AccessTypeEnum.publicAccess ||
                        func.getCustomModifierCode().contains("@MireMexInternal") ||
                        ignoredMethodNames.contains(func.getName()))
                    continue;

                section.markContent();
                // Each kept function is written as "returnType name(type arg, ...) - description".
                docText.append(functionSignatureStart);

                // <тип> <имя>(<тип> <имя>, <тип> <имя....>)
                docText.append(func.getReturnType());
                docText.append(space);
                docText.append(func.getName());
                docText.append(openParen);
                // The flag puts ", " before every argument but the first, so two arguments give
                // "int a, double b" and none gives "()".
                boolean first = true;
                for (OMMethodArgument arg : func.getArguments()) {
                    if (!first) {
                        docText.append(commaSeparator);
                    }
                    first = false;
                    docText.append(arg.getType());
                    docText.append(space);
                    docText.append(arg.getName());
                }
                // Closes the parameter list and the code span; the formatted description follows
                // the dash.
                docText.append(closeParenDesc);

                // описание функции:
                docText.append(formatter.formatText(func.getDescription()));
                // Closes the paragraph opened by functionSignatureStart.
                docText.append(paragraphClose);
            }
        }
        // Besides removing an empty Functions heading, this marks the start of the internal blocks
        // section, which has no explicit mark of its own.
        section.rollbackIfEmpty();

        // === секция "внутренние блоки"
        docText.append(internalBlocksHeader);
        // Heading, list start and list end of this section all fall after that mark, so an empty
        // section is removed completely.
        docText.append(isEnUS ? "Internal blocks" : "Внутренние блоки");
        docText.append(paramListStart);
        for (OMActiveObjectClass curAOC = aoc; curAOC != null; curAOC = ModelUtilities.isAOCExtendsAOC(curAOC) ? curAOC.getExtendsReference().getElement() : null) {
            for (OMEmbeddedObject eob : curAOC.getEmbeddedObjects()) {
                if (eob.isExcludeFromBuild() ||
                        eob.getCustomModifierCode().contains("@MireMexInternal"))
                    continue;

                section.markContent();
                // тип внутреннего блока
                String subClassName = eob.getAocReference().getElementName();

                docText.append(embeddedLinkStart);
                docText.append(subClassName);
                docText.append(linkMiddle);
                // это имя класса и имя внутреннего блока
                docText.append(subClassName).append(linkEnd)
                        .append(eob.getName());
                // описание
                docText.append(paramDescStart);
                docText.append(formatter.formatText(eob.getDescription()));
                // Closes the description; for blocks and ports each entry is closed here.
                docText.append(ddClose);

            }
        }
        docText.append(listClose);
        // listClose was appended before this call, so an empty section's list end is deleted with
        // its heading.
        section.rollbackIfEmpty();


        // === секция "Порты"
        docText.append(internalBlocksHeader);
        // Depends on the mark set by the internal blocks rollback.
        docText.append(isEnUS ? "Ports" : "Порты");
        docText.append(paramListStart);
        for (OMActiveObjectClass curAOC = aoc; curAOC != null; curAOC = ModelUtilities.isAOCExtendsAOC(curAOC) ? curAOC.getExtendsReference().getElement() : null) {
            for (OMPort port : curAOC.getPorts()) {
                if (port.isExcludeFromBuild())
                    continue;
                section.markContent();
                // название порта
                docText.append(paramItemStart);
                docText.append(port.getName());
                // и дефолтное описание
                docText.append(paramDescStart);
                // Ports named exactly "in" or "out" (case-sensitive) get a fixed text and their
                // model description is not used; every other port's description goes through
                // formatText, so a missing one shows the placeholder.
                docText.append(
                        port.getName().equals("in") ? (isEnUS ? "The input port." : "Входной порт.") :
                                port.getName().equals("out") ? (isEnUS ? "The output port." : "Выходной порт.") :
                                        formatter.formatText(port.getDescription()));
                docText.append(ddClose);
            }
        }
        docText.append(listClose);
        // Drops the whole Ports section, heading and list end included, when no port was written.
        section.rollbackIfEmpty();

        // The page always ends with the closing tags plus one separator.
        docText.append(documentEnd).append(newline);
        return docText.toString();
    }

}
