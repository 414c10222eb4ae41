package com.solnolix.ide.plugin.codeformatter;

import com.solnolix.codeformatter.Formatter;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.ext.loader.shared.FormatterUnit;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.codeformatter.config.CodeFormatterConfig;
import com.solnolix.ide.plugin.codeformatter.resource.CodeFormatterResource;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.CodeTextEditor;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.util.AnyMessage;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Code formatter action.
 */
public class CodeFormatterAction extends CommandAction {
   /**
    * Some actions are already associated with KeyStroke, like F5 for "Reload",
    * if you want to override this association add it in the config file. You
    * can look into attached config file for details.
    * 
    */
   public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping() {
      return getKeyMapping(CodeFormatterConfig.CODEFORMATTER_KEYSTROKE_PROP,
            CodeFormatterConfig.DEF_CODEFORMATTER_KEYSTROKE);
   }

   /**
    * Format a code in the editor
    * 
    * @param controller
    *           - main panel controller
    * @param source
    *           - property change event
    * @param attributeName
    *           - attribute name
    * @param controllerAdapter
    *           - template controller
    */
   public void invokeAction(Controller controller, Object source,
         String attributeName, PluginControllerAdapter controllerAdapter) {
      // Checked again here because the action can also be fired from its keystroke. This keeps a
      // read-only editor, or one without a formatter, from being changed, and makes the cast below
      // succeed.
      if (!isEnabled(controllerAdapter))
         return;

      // Cannot fail: isEnabled returned false for anything that is not a CodeTextEditor.
      final CodeTextEditor codeTextEditor = (CodeTextEditor) controllerAdapter;

      // get formatter unit
      UnitLoader unitLoader = SharedUnitLoader.instance();
      final FormatterUnit unit = (FormatterUnit) unitLoader
            .getUnit(Formatter.class);

      // find a formatter for a given code. Code is identified by "lang" and
      // "dialect" properties
      final Formatter formatter = unit.getFormatter(codeTextEditor.getLang(),
            codeTextEditor.getDialect());
      // No formatter for this lang and dialect pair, so no prompt is shown.
      if (formatter == null)
         return;

      // The text is read before the prompt and formatted later in the listener, so the result is
      // built from this captured text, not from the editor contents at the moment the user
      // answers.
      final String text = codeTextEditor.getText();
      // Nothing to format, so return before asking the user.
      if (Utils.isNothing(text))
         return;

      // construct a listener that will be called when user answers on the given
      // prompt
      ActionListener feedback = new ActionListener() {
         /**
          * Formats code
          */
         public void actionPerformed(ActionEvent e) {
            // Only the "YES" answer formats; any other answer leaves the editor untouched.
            if (e.getActionCommand().equals("YES")) {
               String newText = formatter.format(Utils.isNothing(codeTextEditor.getDialect()) ? codeTextEditor.getLang()
                     : codeTextEditor.getDialect(), text, StorageManager.instance(), new AnyMessage<String>());

               // Unchanged output keeps the editor text and cursor as they were.
               if (text.equals(newText))
                  return;

               codeTextEditor.setText(newText);
               // After the whole text is replaced, the cursor is moved to the start.
               codeTextEditor.setCursorPosition(new Point(0, 0), true);
            }
         }
      };

      // Formatting happens only in the feedback listener, once the user answers this prompt.
      DefaultOptionsHandler.instance().handleOptions(null,
            CodeFormatterResource.CODE_FORMAT_PROMPT.getValue(), 3, feedback);
   }

   public boolean isEnabled(PluginControllerAdapter controllerAdapter) {
      if (controllerAdapter == null
            || !(controllerAdapter instanceof CodeTextEditor))
         return false;

      final CodeTextEditor codeTextEditor = (CodeTextEditor) controllerAdapter;

      UnitLoader unitLoader = SharedUnitLoader.instance();
      FormatterUnit unit = (FormatterUnit) unitLoader
            .getUnit(Formatter.class);

      return codeTextEditor.isEditable()
            && unit.hasFormatter(codeTextEditor.getLang(),
                  codeTextEditor.getDialect());
   }
}
