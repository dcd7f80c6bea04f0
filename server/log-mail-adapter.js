// Email adapter for the local Parse server: it sends nothing, it only writes each mail to stdout
// (the server log). Parse needs an email adapter for requestPasswordReset.
module.exports = {
  sendMail({ to, subject, text }) {
    console.log(`[mail] to: ${to}\n[mail] subject: ${subject}\n${text}\n[mail] end`);
    return Promise.resolve();
  },
};
