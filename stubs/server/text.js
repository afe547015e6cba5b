// Replacement for the app's cloud server: interpretation paragraphs composed from the keys asked
// for, horoscope transit lines, and the placeholder chart-wheel PNG.
'use strict';
const zlib = require('node:zlib');

const PLANET = {
  Sun: 'your core identity and will', Moon: 'your emotions and instinctive needs', Mercury: 'your mind and the way you communicate',
  Venus: 'love, beauty and what you value', Mars: 'drive, courage and desire', Jupiter: 'growth, faith and good fortune',
  Saturn: 'discipline, limits and responsibility', Uranus: 'change, freedom and originality', Neptune: 'dreams, intuition and ideals',
  Pluto: 'transformation and hidden power', 'N Node': 'the direction of your growth', 'S Node': 'the habits you carry from the past',
  Lilith: 'the wild and unacknowledged side of you', Ascendant: 'the way you meet the world', Midheaven: 'your public role and ambitions',
  Vertex: 'fated meetings', 'P Fort': 'where ease and fortune come to you', Chiron: 'the wound that becomes a gift',
  'Mercury Retrograde': 'a time to review and reconsider',
};
const SIGN = {
  Aries: 'boldly and directly', Taurus: 'steadily and sensually', Gemini: 'curiously and with many interests', Cancer: 'protectively and with feeling',
  Leo: 'warmly and with flair', Virgo: 'carefully and with an eye for detail', Libra: 'gracefully, seeking balance', Scorpio: 'intensely and privately',
  Sagittarius: 'freely and optimistically', Capricorn: 'patiently and with ambition', Aquarius: 'independently and inventively', Pisces: 'gently and imaginatively',
};
const HOUSE = ['', 'self and appearance', 'money and possessions', 'learning, siblings and short trips', 'home and family', 'creativity, romance and children',
  'work and health', 'partnership and marriage', 'shared resources and intimacy', 'travel, beliefs and higher learning', 'career and reputation',
  'friends and hopes', 'solitude and the unconscious'];
const ASPECT = {
  Conjunction: 'merges with', Opposition: 'stands against', Trine: 'flows easily with', Square: 'challenges', Sextile: 'supports',
  Inconjunct: 'needs adjusting to', Quintile: 'sparks talent with', 'Semi-sextile': 'gently links with', 'Semi-square': 'irritates',
  Sesquiquadrate: 'frictions with', Biquintile: 'creatively blends with', Septile: 'quietly inspires',
};
const SUBJECT = {
  natal: '', transit: 'Transiting ', progression: 'Progressed ', 'solar arc': 'Solar arc ', 'solar return': 'This year ',
  current: 'In the sky now, ', relationship: 'In this relationship, ', composite: 'In the composite, ',
};
const ord = (n) => { const k = Number(n); return Number.isFinite(k) && k > 0 ? k + (k === 1 ? 'st' : k === 2 ? 'nd' : k === 3 ? 'rd' : 'th') : String(n); };
const find = (table, key) => { const k = Object.keys(table).find((x) => x.toLowerCase() === String(key || '').toLowerCase()); return k ? table[k] : null; };

/** Paragraphs for one planet in a sign and house. */
function planetParagraphs(subtype, planet, sign, house, active) {
  const what = find(PLANET, planet) || `the energy of ${planet}`;
  const how = find(SIGN, sign) || 'in its own way';
  const area = HOUSE[Number(house)] || 'daily life';
  const first = `${SUBJECT[subtype] || ''}${planet} in ${sign}: ${what} is expressed ${how}.`;
  const second = `In the ${ord(house)} house this shows up in ${area}.${active ? ` Being near the next cusp, ${planet} is also active in the following house.` : ''}`;
  const paras = [first.charAt(0).toUpperCase() + first.slice(1), `<P>${second}`];
  if (subtype === 'relationship') paras.push(`<IF R><PAR>Romantically, ${planet} in ${sign} colours how you attract each other.<ENDIF>`);
  return paras;
}
/** Paragraphs for an aspect; works from p1/aspect/p2 or, for daily items, from major/minor. */
function aspectParagraphs(subtype, item) {
  let p1 = item.p1, p2 = item.p2, asp = item.aspect;
  if (!p1 || p1 === 'daily') {
    const words = String(item.major || '').split(' ');
    const last = words[words.length - 1];
    if (find(ASPECT, last)) { asp = last; p1 = words.slice(0, -1).join(' '); } else { p1 = item.major; asp = asp || 'planet'; }
    p2 = item.minor;
  }
  const cap = (s) => String(s).charAt(0).toUpperCase() + String(s).slice(1);
  if (asp === 'planet' || !find(ASPECT, asp)) {
    return [`${cap(p1)} moves through ${String(p2).toLowerCase().startsWith('house') ? 'your ' + ord(String(p2).replace(/\D/g, '')) + ' house' : p2}, turning attention to ${HOUSE[Number(String(p2).replace(/\D/g, ''))] || 'this part of life'}.`];
  }
  const a = find(PLANET, p1) || p1, b = find(PLANET, p2) || p2;
  const paras = [`${SUBJECT[subtype] || ''}${cap(p1)} ${asp.toLowerCase()} ${p2}: ${a} ${find(ASPECT, asp)} ${b}.`,
    `<P>${/Square|Opposition|Semi-square|Sesquiquadrate|Inconjunct/.test(asp) ? 'This is a tension to work with; effort turns it into strength.' : 'This is a helpful link that opens easy opportunities.'}`];
  if (subtype === 'relationship') paras.push(`<IF R><PAR>Between partners this aspect is felt most in closeness and attraction.<ENDIF>`);
  return paras.map((p, i) => (i === 0 ? cap(p) : p));
}

// ---- daily horoscope ----
const CATEGORIES = ['Mental', 'Emotional', 'Physical', 'Spiritual', 'Finance', 'Romance'];
const PLANET_CATEGORY = { Sun: 'Physical', Moon: 'Emotional', Mercury: 'Mental', Venus: 'Romance', Mars: 'Physical', Jupiter: 'Finance',
  Saturn: 'Finance', Uranus: 'Mental', Neptune: 'Spiritual', Pluto: 'Spiritual', Ascendant: 'Physical', Midheaven: 'Finance' };
const HOUSE_CATEGORY = ['', 'Physical', 'Finance', 'Mental', 'Emotional', 'Romance', 'Physical', 'Romance', 'Finance', 'Spiritual', 'Finance', 'Mental', 'Spiritual'];
function transitLine(t) {
  return t.hint_type === 'aspect'
    ? `Transiting ${t.p1} ${t.aspect} ${t.p2}` // the app reads the bodies from the words of this title
    : `Transiting ${t.p1} in your ${ord(t.house)} House`;
}

// ---- placeholder chart wheel: a solid circle PNG, built once ----
const CRC = Array.from({ length: 256 }, (_, n) => { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; return c >>> 0; });
const crc32 = (buf) => { let c = 0xffffffff; for (const b of buf) c = CRC[(c ^ b) & 0xff] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0; };
function chunk(type, data) {
  const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
  const td = Buffer.concat([Buffer.from(type, 'ascii'), data]);
  const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(td));
  return Buffer.concat([len, td, crc]);
}
function circlePng(size = 96, rgb = [70, 90, 160]) {
  const rows = [];
  const r = size / 2 - 1;
  for (let y = 0; y < size; y++) {
    const row = Buffer.alloc(1 + size * 4);
    for (let x = 0; x < size; x++) {
      const inside = (x + 0.5 - size / 2) ** 2 + (y + 0.5 - size / 2) ** 2 <= r * r;
      row.set(inside ? [...rgb, 255] : [0, 0, 0, 0], 1 + x * 4);
    }
    rows.push(row);
  }
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4); ihdr.set([8, 6, 0, 0, 0], 8);
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(Buffer.concat(rows))), chunk('IEND', Buffer.alloc(0))]);
}
const CHART_PNG_BASE64 = circlePng().toString('base64');

module.exports = { planetParagraphs, aspectParagraphs, CATEGORIES, PLANET_CATEGORY, HOUSE_CATEGORY, transitLine, CHART_PNG_BASE64, ord };
