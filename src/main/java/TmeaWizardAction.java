/*
 * Starts TMEA validation from the wizard. A validator is built from the wizard data and fails with
 * a localized message if a probe with the same configuration exists. Otherwise it is set on the
 * wizard data and started, and the result reports success.
 */
import com.cs.core.i18n.AppMessages;
import com.cs.core.web.wizard.WizardAction;
import com.cs.core.web.wizard.data.WizardActionResult;
import com.cs.core.web.wizard.data.WizardData;

import java.util.Locale;

public class TmeaWizardAction extends WizardAction {

	public TmeaWizardAction(WizardData wizardData) {
		super(wizardData);
	}

	@Override
	public WizardActionResult process(Locale locale) {
		WizardActionResult result = new WizardActionResult();

		TmeaValidator validator = new TmeaValidator(wizardData, null,
				1);
		if (validator.hasProbeWithSameConfiguration()) {
			result.setMessage(AppMessages.get(locale,
					"PADUR_PROBE_WITH_SAME_DETAILS_IS_ALREADY_FOUND", new Object[] {}));
			result.setStatus(false);
			return result;
		}
		wizardData.setValidator(validator);
		validator.start();
		result.setStatus(true);
		return result;
	}

}
