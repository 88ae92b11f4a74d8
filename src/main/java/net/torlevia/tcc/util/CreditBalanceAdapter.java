/*
 * RecyclerView adapter that shows credit balance records as rows of date, booking number,
 * transaction type, description, signed amount, running balance and remark. Underscored type codes
 * are shown as words with capitalised first letters. The sign and colour of the amount depend on
 * the transaction type. The Context is used only to look up colour resources.
 */
package net.torlevia.tcc.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.torlevia.tcc.R;
import net.torlevia.tcc.model.CreditBalance;

public class CreditBalanceAdapter extends RecyclerView.Adapter<CreditBalanceAdapter.CreditBalanceViewHolder> {

    private List<CreditBalance> balances;
    Context context;

    public CreditBalanceAdapter(Context context,List<CreditBalance> balances) {
        this.balances = balances;
        this.context = context;
    }

    @Override
    public CreditBalanceAdapter.CreditBalanceViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_credit_balance, viewGroup, false);

        return new CreditBalanceAdapter.CreditBalanceViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return balances.size();
    }

    /**
     * Formats epoch milliseconds as dd/MM/yyyy in the device's default time zone.
     */
    public String formatDate(long milisecound){
        Date d = new Date(milisecound);
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        // format the date in your timezone
        return formatter.format(d);
    }

    @Override
    public void onBindViewHolder(CreditBalanceAdapter.CreditBalanceViewHolder holder, int position) {
        CreditBalance balance = balances.get(position);

        if (balance != null) {

            holder.dateView.setText(formatDate(balance.getCreatedDate()));
            if (balance.getBookingNo() != null) {
                holder.bookingNoView.setText(balance.getBookingNo());
            } else {
                holder.bookingNoView.setText("");
            }

            if (balance.getTransactionType() != null) {
                // "TOP_UP" becomes "TOP UP", and capitalizeFully lowercases it and then
                // capitalises each word, giving "Top Up".
                String transName = balance.getTransactionType().replaceAll("_"," ");
                holder.transactionTypeView.setText(org.apache.commons.lang3.text.WordUtils.capitalizeFully(transName));
            } else {
                holder.transactionTypeView.setText("");
            }

            if (balance.getDepositBookingType() != null) {
                // The deposit booking type is turned into words the same way, e.g. "SOME_TYPE"
                // shows as "Some Type".
                String transName = balance.getDepositBookingType().replaceAll("_"," ");
                holder.descriptionView.setText(org.apache.commons.lang3.text.WordUtils.capitalizeFully(transName));
            } else {
                holder.descriptionView.setText("");
            }

            // A null amount leaves the text and colour from the row's previous binding.
            if (balance.getTransactionAmount() != null) {
                // Only RELEASE and TOP_UP, in any case, are shown as a plain amount in black.
                // Every other type, including a missing one, gets a "-" prefix and red text.
                if(balance.getTransactionType() == null || (!balance.getTransactionType().toUpperCase().equals("RELEASE") && !balance.getTransactionType().toUpperCase().equals("TOP_UP"))) {
                    // The amount is joined as text, so a type of "PAYMENT" with amount "5.00"
                    // shows "-5.00" in red.
                    holder.creditView.setText("-" + balance.getTransactionAmount());
                    holder.creditView.setTextColor(this.context.getResources().getColor(R.color.red));
                } else {
                    holder.creditView.setText(balance.getTransactionAmount());
                    holder.creditView.setTextColor(this.context.getResources().getColor(R.color.black));
                }
            }

            // A null balance leaves the previous text; the empty-string concatenation turns
            // whatever type the getter returns into a String.
            if (balance.getAsOfDateTransactionAmount() != null) {
                holder.balanceView.setText(""+balance.getAsOfDateTransactionAmount());
            }

            // Empty remarks clear the view.
            if (balance.getRemark() != null && !balance.getRemark().isEmpty()) {
                holder.remarksView.setText(balance.getRemark());
            } else {
                holder.remarksView.setText("");
            }

        }
    }

    public static class CreditBalanceViewHolder extends RecyclerView.ViewHolder {
        public TextView dateView;
        public TextView bookingNoView;
        public TextView transactionTypeView;
        public TextView descriptionView;
        public TextView creditView;
        public TextView remarksView;
        public TextView balanceView;

        public CreditBalanceViewHolder(View itemView) {
            super(itemView);
            this.dateView = (TextView) itemView.findViewById(R.id.tvDate);
            this.bookingNoView = (TextView) itemView.findViewById(R.id.tvBookingNo);
            this.transactionTypeView = (TextView) itemView.findViewById(R.id.tvTransactionType);
            this.descriptionView = (TextView) itemView.findViewById(R.id.tvDescription);
            this.creditView = (TextView) itemView.findViewById(R.id.tvCredit);
            this.remarksView = (TextView) itemView.findViewById(R.id.tvRemarks);
            this.balanceView = (TextView) itemView.findViewById(R.id.tvBalance);
        }
    }
}
