/*
 * Forwards a click on the yearly plan tile to PurchasesPopup.selectYearlyPlan, along with the
 * clicked view, the popup and the four title and price views fixed at construction.
 */
package app.billing;

import android.view.View;
import android.widget.TextView;

/**
 * Plan tile listener: selects the yearly plan on the PurchasesPopup
 */
public class YearlyClickListener implements View.OnClickListener {

    private final PurchasesPopup popup;
    private final TextView monthlyTitleText, monthlyPriceText, yearlyTitleText, yearlyPriceText;

    public YearlyClickListener(PurchasesPopup popup, TextView monthlyTitleText, TextView monthlyPriceText,
                               TextView yearlyTitleText, TextView yearlyPriceText) {
        this.popup = popup;
        this.monthlyTitleText = monthlyTitleText;
        this.monthlyPriceText = monthlyPriceText;
        this.yearlyTitleText = yearlyTitleText;
        this.yearlyPriceText = yearlyPriceText;
    }

    @Override
    public void onClick(View view) {
        // The views go in monthly-then-yearly order, the same order MonthlyClickListener passes to
        // selectMonthlyPlan.
        PurchasesPopup.selectYearlyPlan(popup, monthlyTitleText, monthlyPriceText, yearlyTitleText, yearlyPriceText, view);
    }
}
