#!/usr/bin/env node
// Replacement for the app's cloud server (written from what the app sends and reads): accounts,
// the chart store, chart computation, interpretations, horoscope, current sky, place checks and
// geocoding. State is kept in memory.
//
// Start: node stubs/server/index.js [--port N]   (listens on 127.0.0.1; port 0 = any free port)
// Prints one line "listening <port>" on stdout when ready.
'use strict';
const http = require('node:http');
const crypto = require('node:crypto');
const querystring = require('node:querystring');
const charts = require('./charts');
const places = require('./places');
const text = require('./text');

// ---- statuses the app handles ----
const S = { OK: 0, ENGINE: 1, NO_SESSION: 5, ERROR: 7, BAD_PASSWORD: 8, NO_ACCOUNT: 9, UNKNOWN_SESSION: 12, SUBSCRIPTION: 21, CONFIRM: 23, CHART_LIMIT: 27, DUPLICATE: 29 };

const DEFAULT_CHART_SETTINGS = {
  house_cusp_margin: 1, other_centaurs: false, major_asteroids: false, eris_tnos: false, smaller_tnos: false, lilith_vertex: false,
  day_night_formula: false, mean_node: false, minor_aspects: false, one_degree_only: false, include_lunar_nodes: false,
  include_asteroids: true, include_centaurs: true, include_eris_tnos: true, show_aspect_lines: true, draw_thin_aspects: false,
  aspect_lines_to_biwheel: false, include_eris: false, include_makemake: false, include_haumea: false, include_sedna: false,
  include_chiron: true, default_house_calc: 'PLACIDUS',
};

// ---- in-memory state ----
let state;
function resetState() {
  state = { customers: new Map(), sessions: new Map(), users: new Map(), nextId: 100001, errors: [], forced: new Map(), chartLimit: 500 };
}
resetState();
const now = () => Math.floor(Date.now() / 1000);
const newId = () => String(state.nextId++);
const token = () => crypto.randomBytes(12).toString('hex');

class Reply { constructor(status, value) { this.status = status; this.value = value; } }
const fail = (status, message) => { throw new Reply(status, { message }); };

function newCustomer(kind, username, password) {
  const c = {
    id: newId(), kind, username: username || null, password: password || null, level: 0, gateway: '', product_id: '', renews: 0, period: '0',
    charts: new Map(), userdata: {}, settings: { global_chart_settings: { ...DEFAULT_CHART_SETTINGS }, global_client_settings: { current_may_use_gps: false }, default_house_calc: 'PLACIDUS', updated_seconds: now() },
  };
  state.customers.set(c.id, c);
  if (username) state.users.set(username.toLowerCase(), c.id);
  return c;
}
function newSession(customer) {
  const s = { session_id: token(), session_password: token(), customer_id: customer.id };
  state.sessions.set(s.session_id, s);
  return { customer_id: customer.id, session_id: s.session_id, session_password: s.session_password };
}
function sessionCustomer(r) {
  const s = state.sessions.get(String(r.session_id || ''));
  if (!s || s.session_password !== String(r.session_password || '')) return null;
  return state.customers.get(s.customer_id) || null;
}
/** Moves the charts of an anonymous account into `target` (sign-in after using the app anonymously). */
function adoptAnonymous(target, anonymousId) {
  const anon = state.customers.get(String(anonymousId || ''));
  if (!anon || anon === target || anon.kind !== 'anonymous') return;
  const hasDefault = [...target.charts.values()].some((c) => c.is_default_user);
  for (const [id, c] of anon.charts) {
    if (hasDefault && c.is_default_user) c.is_default_user = false;
    target.charts.set(id, c);
  }
  anon.charts.clear();
}

// ---- chart records ----
const PNG = text.CHART_PNG_BASE64;
function checkLimit(customer) {
  if (customer.charts.size >= state.chartLimit) fail(S.CHART_LIMIT, 'chart limit reached');
}
function getChartOf(customer, id, type) {
  const c = customer.charts.get(String(id || ''));
  if (!c) fail(S.ENGINE, `unknown chart ${id}`);
  if (type && c.chart_type !== type) fail(S.ENGINE, `chart ${id} is not ${type}`);
  return c;
}
function blankRecord(id, type) {
  const t = now();
  return {
    id, chart_type: type, first_name: '', last_name: '', dst: false, lmt_atlas: false, lmt_override: false, sunrise: false,
    country: '', state: '', city: '', current_country: '', current_state: '', current_city: '', house_calc: '', is_default_user: false,
    category: '', notes: '', has_photo64: false, photo_base64: '', updated_seconds: t, misc_updated_seconds: t, invalid: false,
    settings_updated: false, settings_locked: false, chart_settings: JSON.stringify(DEFAULT_CHART_SETTINGS), flavor: '', name_chart: '',
    purchased: false, purchase_json: '', source_id: '', source_id2: '',
  };
}
const PRIVATE = new Set(['id', 'input', 'base', 'params']);
function fullRecord(c) {
  const out = {};
  for (const [k, v] of Object.entries(c)) if (!PRIVATE.has(k)) out[k] = v;
  return { ...out, chart_json: { base: c.base }, chart_base64: PNG };
}
const SUMMARY_KEYS = ['chart_type', 'invalid', 'settings_updated', 'purchased', 'is_default_user', 'category', 'first_name', 'last_name', 'source_id', 'source_id2',
  'updated_seconds', 'misc_updated_seconds', 'birth_year', 'birth_month', 'birth_day', 'birth_hour_24', 'birth_minutes', 'sunrise', 'target_year', 'target_month',
  'target_day', 'target_hour24', 'target_minutes', 'flavor', 'name_chart'];
const summary = (c) => Object.fromEntries(SUMMARY_KEYS.filter((k) => c[k] !== undefined).map((k) => [k, c[k]]));
function touch(c) { c.updated_seconds = now(); c.invalid = false; c.settings_updated = false; }
/** Invalidates the charts computed from a natal chart that has changed. */
function invalidateDependents(customer, natalId) {
  for (const c of customer.charts.values()) {
    if (c.source_id === natalId || c.source_id2 === natalId) { c.invalid = true; c.updated_seconds = now(); }
  }
}
function recompute(customer, c) {
  const p = c.params;
  if (c.chart_type === 'natal') return;
  if (['transit', 'progression', 'solar arc'].includes(c.chart_type)) c.base = charts.derived(getChartOf(customer, c.source_id, 'natal'), c.chart_type, p.target_date);
  else if (c.chart_type === 'solar return') c.base = charts.solarReturn(getChartOf(customer, c.source_id, 'natal'), p.target_year, p.location);
  touch(c);
}
function purchaseArgs(r) {
  const pj = r.purchase_json;
  if (pj === undefined || pj === null || pj === '') return null;
  return typeof pj === 'string' ? pj : JSON.stringify(pj);
}
const targetFields = (td) => ({ target_year: Number(td.target_year), target_month: Number(td.target_month), target_day: Number(td.target_day),
  target_hour24: Number(td.target_hour24 ?? td.target_hour ?? 0), target_minutes: Number(td.target_minutes ?? td.target_minute ?? 0) });

// ---- actions ----
const NO_SESSION = new Set(['createUser', 'loginUser', 'authUserIosGoogle', 'logErrorToCloud', 'logError']);
const actions = {
  createUser(r) {
    if (r.is_anonymous === true || (!r.username && !r.bind_user)) {
      const c = newCustomer('anonymous');
      return { value: newSession(c), customer: c };
    }
    const username = String(r.username || '').trim();
    if (!username || !r.user_password) fail(S.NO_ACCOUNT, 'username and password required');
    if (state.users.has(username.toLowerCase())) fail(S.NO_ACCOUNT, 'account exists');
    let c;
    if (r.bind_user === true) {
      c = sessionCustomer(r);
      if (!c || (r.customer_id && String(r.customer_id) !== c.id)) fail(S.NO_SESSION, 'session not found');
      c.kind = 'email'; c.username = username; c.password = String(r.user_password);
      state.users.set(username.toLowerCase(), c.id);
    } else c = newCustomer('email', username, String(r.user_password));
    c.userdata = r.userdata || {};
    return { value: newSession(c), customer: c };
  },
  loginUser(r) {
    const id = state.users.get(String(r.username || '').trim().toLowerCase());
    const c = id && state.customers.get(id);
    if (!c) fail(S.NO_ACCOUNT, 'no such user');
    if (c.kind !== 'email' || c.password !== String(r.user_password || '')) fail(S.BAD_PASSWORD, 'wrong password');
    adoptAnonymous(c, r.anonymous_customer_id);
    return { value: newSession(c), customer: c };
  },
  authUserIosGoogle(r) {
    const name = idTokenName(r.id_token);
    if (!name) fail(S.BAD_PASSWORD, 'bad id token');
    let c = state.customers.get(state.users.get(name.toLowerCase()));
    if (c && c.kind === 'email') fail(S.NO_ACCOUNT, 'account exists with a password');
    if (!c) {
      const anon = state.customers.get(String(r.anonymous_customer_id || ''));
      if (anon && anon.kind === 'anonymous') { c = anon; c.kind = 'google'; c.username = name; state.users.set(name.toLowerCase(), c.id); }
      else c = newCustomer('google', name);
    } else adoptAnonymous(c, r.anonymous_customer_id);
    return { value: { ...newSession(c), username: name }, customer: c };
  },
  logoutUser(r) { state.sessions.delete(String(r.session_id)); return { value: {} }; },
  deleteUser(r, c) {
    for (const [k, s] of state.sessions) if (s.customer_id === c.id) state.sessions.delete(k);
    if (c.username) state.users.delete(c.username.toLowerCase());
    state.customers.delete(c.id);
    return { value: {} };
  },
  getAccountInfo(r, c) {
    return { value: { last_subscriber_gateway: c.gateway, subscription_level: c.level, renews_by_unix_seconds: c.renews, subscription_period_months: c.period, product_id: c.product_id, userdata: { ...c.userdata, username: c.username || '' } } };
  },
  adviseSubscriptionInfo(r, c) {
    const level = Number(r.subscription_level ?? 1);
    const item = String(r.purchased_item_id || '');
    if (!item || !r.gateway_transaction_auth_token) fail(S.SUBSCRIPTION, 'purchase not verified');
    c.level = level > 0 ? level : 1; c.product_id = item; c.gateway = String(r.gateway_identifier || 'google_play_store');
    c.period = /life/i.test(item) ? 'Lifetime' : /year|annual|12/i.test(item) ? '12' : '1';
    c.renews = c.period === 'Lifetime' ? 0 : now() + (c.period === '12' ? 365 : 31) * 86400;
    return { value: { subscription_level: c.level, product_id: c.product_id, renews_by_unix_seconds: c.renews } };
  },
  updateGlobalSettings(r, c) {
    const s = c.settings;
    if (r.global_chart_settings) s.global_chart_settings = { ...s.global_chart_settings, ...r.global_chart_settings };
    if (r.global_client_settings) s.global_client_settings = { ...s.global_client_settings, ...r.global_client_settings };
    if (r.default_house_calc) {
      s.default_house_calc = charts.houseSystem(r.default_house_calc);
      if (r.update_house_calc_globally === true) {
        for (const ch of c.charts.values()) if (ch.chart_type === 'natal' && !ch.settings_locked) { ch.settings_updated = true; ch.updated_seconds = now(); }
      }
    }
    s.updated_seconds = now();
    return { value: { updated_seconds: s.updated_seconds } };
  },
  logErrorToCloud(r) { state.errors.push(r); if (state.errors.length > 200) state.errors.shift(); return { value: {} }; },

  listCharts(r, c) {
    const value = {};
    for (const ch of c.charts.values()) value[ch.id] = summary(ch);
    return { value: { count: c.charts.size, value } };
  },
  getChart(r, c) {
    const ch = getChartOf(c, r.chart_id);
    return { value: { value: { [ch.id]: fullRecord(ch) } } };
  },
  deleteInvalidateCharts(r, c) {
    c.charts.delete(String(r.chart_id_to_delete || ''));
    return { value: {} };
  },
  flagChartPurchase(r, c) {
    const ch = getChartOf(c, r.chart_id_to_flag);
    if (r.purchased_flag === false) { ch.purchased = false; ch.purchase_json = ''; } else {
      const pj = purchaseArgs(r);
      if (!pj) fail(S.ENGINE, 'purchase_json missing');
      if (ch.purchased && ch.purchase_json === pj) fail(S.DUPLICATE, 'duplicate request');
      ch.purchased = true; ch.purchase_json = pj;
    }
    ch.updated_seconds = now();
    return { value: { updated_seconds: ch.updated_seconds } };
  },
  updatePhoto64(r, c) {
    const ch = getChartOf(c, r.chart_id);
    ch.photo_base64 = String(r.photo_base64 || ''); ch.has_photo64 = !!ch.photo_base64; ch.misc_updated_seconds = now();
    return { value: { misc_updated_seconds: ch.misc_updated_seconds, updated_seconds: ch.updated_seconds } };
  },
  updateChartMisc(r, c) {
    const ch = getChartOf(c, r.chart_id);
    for (const k of ['notes', 'category', 'first_name', 'last_name', 'name_chart', 'flavor', 'is_default_user']) if (r[k] !== undefined) ch[k] = r[k];
    ch.misc_updated_seconds = now();
    return { value: { misc_updated_seconds: ch.misc_updated_seconds, updated_seconds: ch.updated_seconds } };
  },

  makeNatalChart(r, c) {
    const cr = r.chart_request || {};
    const old = r.is_update === true ? getChartOf(c, r.updating_chart_id, 'natal') : null;
    if (!old) checkLimit(c);
    // the daylight-saving override stays with the chart: an edit that carries none keeps the chart's own
    if (old && typeof cr.dst_override !== 'boolean' && typeof old.input.cr.dst_override === 'boolean') cr.dst_override = old.input.cr.dst_override;
    const { base, input, dst } = charts.natal(cr);
    const b = cr.birth_date || {}, loc = cr.location || {};
    const ch = Object.assign(old || blankRecord(newId(), 'natal'), {
      first_name: cr.first_name || '', last_name: cr.last_name || '', birth_year: Number(b.birth_year), birth_month: Number(b.birth_month), birth_day: Number(b.birth_day),
      birth_hour_24: Number(b.birth_hour_24), birth_minutes: Number(b.birth_minutes), dst, lmt_atlas: false, lmt_override: cr.lmt_override === true, sunrise: cr.sunrise === true,
      country: loc.country || '', state: loc.state || '', city: loc.city || '', current_country: loc.current_country || '', current_state: loc.current_state || '', current_city: loc.current_city || '',
      house_calc: input.system === 'EQUALHSE' ? 'EQUAL' : input.system, is_default_user: cr.is_default_user === true, category: cr.category || 'FRIEND', notes: cr.notes || '',
      settings_locked: r.settings_locked === true, chart_settings: JSON.stringify({ ...DEFAULT_CHART_SETTINGS, ...input.settings, default_house_calc: input.system }),
      base, input, misc_updated_seconds: now(),
    });
    touch(ch);
    if (ch.is_default_user) for (const o of c.charts.values()) if (o !== ch && o.is_default_user) o.is_default_user = false;
    if (old) { // an update comes back under a new id, as the app expects; sub-charts follow it
      const oldId = ch.id;
      c.charts.delete(oldId); ch.id = newId();
      for (const o of c.charts.values()) { if (o.source_id === oldId) o.source_id = ch.id; if (o.source_id2 === oldId) o.source_id2 = ch.id; }
    }
    c.charts.set(ch.id, ch);
    if (old) invalidateDependents(c, ch.id);
    return { value: { chart_image: PNG, chart_json: { base }, dst, lmt_atlas: false, updated_seconds: ch.updated_seconds, misc_updated_seconds: ch.misc_updated_seconds, new_chart_id: ch.id, purchased: ch.purchased } };
  },
  makeTransitChart(r, c) {
    let ch;
    if (r.is_update === true) { ch = getChartOf(c, r.transit_chart_id); recompute(c, ch); } else {
      checkLimit(c);
      const cr = r.chart_request || {};
      const subtype = ['transit', 'progression', 'solar arc'].includes(cr.request_subtype) ? cr.request_subtype : 'transit';
      const natal = getChartOf(c, r.source_id, 'natal');
      const td = cr.target_date || {};
      ch = Object.assign(blankRecord(newId(), subtype), {
        first_name: natal.first_name, last_name: natal.last_name, source_id: natal.id, name_chart: cr.name_chart || '', notes: cr.name_chart || '',
        ...targetFields(td), params: { target_date: td }, base: charts.derived(natal, subtype, td),
      });
      c.charts.set(ch.id, ch);
    }
    const pj = purchaseArgs(r);
    if (pj) { ch.purchased = true; ch.purchase_json = pj; }
    return { value: { chart_image: PNG, chart_json: { base: ch.base }, updated_seconds: ch.updated_seconds, new_chart_id: ch.id, purchased: ch.purchased } };
  },
  makeSolarReturnChart(r, c) {
    let ch;
    if (r.is_update === true) { ch = getChartOf(c, r.updating_chart_id, 'solar return'); recompute(c, ch); } else {
      checkLimit(c);
      const natal = getChartOf(c, r.source_id, 'natal');
      const name = (r.chart_request && r.chart_request.name_chart) || '';
      ch = Object.assign(blankRecord(newId(), 'solar return'), {
        first_name: natal.first_name, last_name: natal.last_name, source_id: natal.id, name_chart: name, notes: name, target_year: Number(r.target_year),
        current_country: (r.location || {}).current_country || '', current_state: (r.location || {}).current_state || '', current_city: (r.location || {}).current_city || '',
        params: { target_year: r.target_year, location: r.location }, base: charts.solarReturn(natal, r.target_year, r.location),
      });
      c.charts.set(ch.id, ch);
    }
    const pj = purchaseArgs(r);
    if (pj) { ch.purchased = true; ch.purchase_json = pj; }
    return { value: { value: { [ch.id]: { chart_image: PNG, chart_json: { base: ch.base }, updated_seconds: ch.updated_seconds, purchased: ch.purchased } } } };
  },
  makeRelationshipChart(r, c) { return comparison(r, c, 'relationship'); },
  makeCompositeChart(r, c) { return comparison(r, c, 'composite'); },
  makeDailyChart(r, c) {
    const natal = getChartOf(c, r.source_id, 'natal');
    const d = charts.daily(natal, (r.chart_request || {}).target_date || {});
    const value = { daily_horoscope_json: d.daily_horoscope_json, updated_seconds: now() };
    if (r.add_transit_chart !== false) value.transit_json = { value: { chartResponse: { status: 0, chart_image: PNG, chart_json: { base: d.transit_base } } } };
    return { value };
  },
  getCurrentWithMoon(r) {
    const { data, base } = charts.current(r.chart_request || {}, r.use_gps_location === true);
    return { value: { chart_json: { data }, current_chart_data: { chart_image: PNG, chart_json: { base } } } };
  },
  fetchInterpretations(r) {
    const subtype = r.request_subtype || 'natal';
    const planets = (Array.isArray(r.planets_list) ? r.planets_list : []).map((p) => {
      const keys = { planet: p.point ?? p.planet, sign: p.sign, house: p.house };
      if (p.active !== undefined) keys.active = p.active;
      return { keys, data: { interps: text.planetParagraphs(subtype, keys.planet, p.sign, p.house, p.active === true) } };
    });
    const aspects = (Array.isArray(r.aspects_list) ? r.aspects_list : []).map((a) => ({
      keys: { major: a.major, minor: a.minor }, data: { interps: text.aspectParagraphs(subtype, a) },
    }));
    return { value: { planet_interpretations: planets, aspect_interpretations: aspects } };
  },
};
actions.logError = actions.logErrorToCloud;

/** Relationship or composite chart with its reciprocal (`second_chart`). */
function comparison(r, c, type) {
  let id1, id2, flavor;
  if (r.is_update === true) {
    const old = getChartOf(c, r.updating_chart_id, type);
    id1 = old.source_id; id2 = old.source_id2; flavor = old.flavor;
    for (const o of [...c.charts.values()]) if (o.chart_type === type && ((o.source_id === id1 && o.source_id2 === id2) || (o.source_id === id2 && o.source_id2 === id1))) c.charts.delete(o.id);
  } else {
    id1 = String(r.source1_chart_id || ''); id2 = String(r.source2_chart_id || '');
    flavor = type === 'relationship' ? r.report_flavor || 'romantic_context' : '';
    checkLimit(c);
  }
  const n1 = getChartOf(c, id1, 'natal'), n2 = getChartOf(c, id2, 'natal');
  const build = (a, b) => {
    const base = type === 'relationship' ? charts.relationship(a, b) : charts.composite(a, b);
    const ch = Object.assign(blankRecord(newId(), type), { first_name: a.first_name, last_name: a.last_name, source_id: a.id, source_id2: b.id, flavor, notes: flavor, base });
    const pj = purchaseArgs(r);
    if (pj) { ch.purchased = true; ch.purchase_json = pj; }
    c.charts.set(ch.id, ch);
    return ch;
  };
  const first = build(n1, n2), second = build(n2, n1);
  return {
    value: {
      chart_image: PNG, chart_json: { base: first.base }, updated_seconds: first.updated_seconds, new_chart_id: first.id, purchased: first.purchased,
      second_chart: { status: 0, source1_first_name: n2.first_name, source1_last_name: n2.last_name, source1_chart_id: n2.id, source2_chart_id: n1.id, chart_image: PNG, chart_json: { base: second.base }, updated_seconds: second.updated_seconds, new_chart_id: second.id },
    },
  };
}
/** The id token names the account: a JWT whose payload has email (or sub), or the plain name itself. */
function idTokenName(tok) {
  const t = String(tok || '').trim();
  if (!t) return null;
  const parts = t.split('.');
  if (parts.length === 3) {
    try { const p = JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8')); return p.email || p.sub || null; } catch { /* not a JWT */ }
  }
  return t;
}
const WITH_GLOBAL_SETTINGS = new Set(['createUser', 'loginUser', 'authUserIosGoogle', 'listCharts']);

// ---- one request ----
function handleAction(pathAction, r) {
  const action = actions[pathAction] ? pathAction : r.request;
  if (!actions[action]) return { status: S.ENGINE, subscription_level: 0, value: { message: `unknown request ${action}` } };
  let customer = null;
  try {
    if (state.forced.has(action)) { const st = state.forced.get(action); state.forced.delete(action); fail(st, 'forced by test control'); }
    if (!NO_SESSION.has(action)) {
      customer = sessionCustomer(r);
      if (!customer) fail(S.UNKNOWN_SESSION, 'unknown session');
    }
    const out = actions[action](r, customer);
    customer = out.customer || customer;
    const reply = { status: S.OK, subscription_level: customer ? customer.level : 0, value: out.value };
    if (customer && WITH_GLOBAL_SETTINGS.has(action)) reply.global_settings = customer.settings;
    return reply;
  } catch (e) {
    if (e instanceof Reply) return { status: e.status, subscription_level: customer ? customer.level : 0, value: e.value };
    if (e instanceof charts.ClientError) return { status: S.ENGINE, subscription_level: customer ? customer.level : 0, value: { message: e.message } };
    process.stderr.write(`${action}: ${e.stack}\n`);
    return { status: S.ERROR, subscription_level: customer ? customer.level : 0, value: { message: String(e.message) } };
  }
}
/** Test hook: POST /test/control with JSON {reset, next_status:{action:status}, next_timeloc (the next timeloc reply text), chart_limit, customer_id|username + subscription_level}. */
function control(body) {
  if (body.reset) resetState();
  for (const [a, st] of Object.entries(body.next_status || {})) state.forced.set(a, Number(st));
  if (body.next_timeloc !== undefined) state.forced.set('timeloc', String(body.next_timeloc));
  if (body.chart_limit !== undefined) state.chartLimit = Number(body.chart_limit);
  if (body.subscription_level !== undefined) {
    const id = body.customer_id || state.users.get(String(body.username || '').toLowerCase());
    const c = state.customers.get(String(id || ''));
    if (!c) return { ok: false, message: 'no such customer' };
    c.level = Number(body.subscription_level);
  }
  return { ok: true, customers: state.customers.size, sessions: state.sessions.size, chart_limit: state.chartLimit, errors_logged: state.errors.length };
}

function parseBody(raw, contentType) {
  if (!raw) return {};
  if (/json/.test(contentType || '') || raw.trim().startsWith('{')) { try { return JSON.parse(raw); } catch { return {}; } }
  return querystring.parse(raw);
}
function send(res, code, body, type = 'application/json; charset=utf-8') {
  const data = typeof body === 'string' ? body : JSON.stringify(body);
  res.writeHead(code, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(data) });
  res.end(data);
}
const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (d) => chunks.push(d));
  req.on('end', () => {
    try {
      const url = new URL(req.url, 'http://127.0.0.1');
      const q = Object.fromEntries(url.searchParams);
      const form = parseBody(Buffer.concat(chunks).toString('utf8'), req.headers['content-type']);
      const p = url.pathname;
      if (/\/geocode\/json$/.test(p)) return send(res, 200, places.geocode(q));
      if (/\/place\/autocomplete\/json$/.test(p)) return send(res, 200, places.autocomplete(q.input));
      if (/\/timeloc(\/index\.php)?$/.test(p)) {
        const forced = state.forced.get('timeloc'); state.forced.delete('timeloc');
        return send(res, 200, forced ?? places.timeloc(q.country ?? form.country, q.state ?? form.state, q.city ?? form.city), 'text/plain; charset=utf-8');
      }
      if (p === '/test/control') return send(res, 200, control({ ...q, ...form }));
      const m = p.match(/\/([A-Za-z0-9]+)\/index\.php$/);
      let r = {};
      const rj = form.request_json ?? q.request_json;
      if (rj !== undefined) { try { r = JSON.parse(rj); } catch { return send(res, 200, { status: S.ENGINE, subscription_level: 0, value: { message: 'request_json is not JSON' } }); } } else if (form.request) r = form;
      if (!m && !r.request) return send(res, 404, { status: S.ENGINE, subscription_level: 0, value: { message: 'not found' } });
      return send(res, 200, handleAction(m ? m[1] : r.request, r));
    } catch (e) {
      process.stderr.write(`${e.stack}\n`);
      return send(res, 500, { status: S.ERROR, subscription_level: 0, value: { message: 'server error' } });
    }
  });
});

const portArg = process.argv.indexOf('--port');
const port = portArg > 0 ? Number(process.argv[portArg + 1]) : Number(process.env.PORT || 0);
server.listen(Number.isFinite(port) ? port : 0, '127.0.0.1', () => {
  process.stdout.write(`listening ${server.address().port}\n`);
});
for (const sig of ['SIGINT', 'SIGTERM']) process.on(sig, () => process.exit(0));
